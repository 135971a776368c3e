package app.engine;

import android.content.Context;

import dart.Entrypoint;

import java.util.List;

/**
 * What EngineGroup.createEngine builds an engine from. Unset, the entrypoint is main in the
 * loader's bundle, there is no initial route and plugins are registered automatically.
 */
public final class EngineOptions {
    public final Context context;
    public Entrypoint dartEntrypoint;
    public String initialRoute;
    public List dartEntrypointArgs;
    public boolean autoRegisterPlugins = true;
    public boolean waitForRestorationData;

    public EngineOptions(Context context) {
        this.context = context;
    }
}

// Stand-in for the engine's plugin registry: keeps the plugins added to an engine.
package plugins;

import android.content.Context;

import app.engine.FlutterEngine;

import java.util.ArrayList;

import loader.EngineLoader;

public final class PluginHost {
    public final Context context;
    public final FlutterEngine engine;
    public final EngineLoader loader;
    public final ArrayList<Object> plugins = new ArrayList<>();

    public PluginHost(Context context, FlutterEngine engine, EngineLoader loader) {
        this.context = context;
        this.engine = engine;
        this.loader = loader;
    }

    public void add(Object plugin) {
        plugins.add(plugin);
    }
}

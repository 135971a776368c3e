package startup;

import android.content.Context;

import app.engine.FlutterEngine;
import app.input.HostActivity;

/**
 * Runs when an engine has been created: a host activity configures the engine for itself.
 */
public final class EngineHooks {
    public static void onEngineCreated(Context context, FlutterEngine engine) {
        if (context instanceof HostActivity) {
            ((HostActivity) context).configureFlutterEngine(engine);
        }
    }
}

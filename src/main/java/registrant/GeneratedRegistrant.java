package registrant;

import app.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with an engine. The app bundles none: its channels are put
 * on the engine by MainActivity.configureFlutterEngine.
 */
public final class GeneratedRegistrant {
    public static void registerWith(FlutterEngine engine) {
    }
}

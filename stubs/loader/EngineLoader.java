// Stand-in for the engine's loader: no native library or assets to load, it only records that it ran.
package loader;

import android.content.Context;

public final class EngineLoader {
    public boolean initialized;
    public Context applicationContext;
    public final Settings settings = new Settings();

    public static final class Settings {
        public String bundlePath = "flutter_assets";
        public boolean autoRegisterPlugins = true;
    }

    public void startInitialization(Context context) {
        applicationContext = context;
    }

    public void ensureInitializationComplete(Context context, String[] args) {
        initialized = true;
    }
}

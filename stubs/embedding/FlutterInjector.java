// Stand-in for the engine's injector: its shared instance holds the engine loader.
package embedding;

import loader.EngineLoader;

public final class FlutterInjector {
    public static FlutterInjector shared;
    public final Object primary;

    public FlutterInjector(Object primary, Object flutterJniFactory) {
        this.primary = primary;
    }

    public static synchronized FlutterInjector instance() {
        if (shared == null) {
            shared = new FlutterInjector(new EngineLoader(), null);
        }
        return shared;
    }
}

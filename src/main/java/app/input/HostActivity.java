package app.input;

import android.app.Activity;
import android.os.Bundle;

import app.engine.EngineGroup;
import app.engine.EngineOptions;
import app.engine.FlutterEngine;

/**
 * The activity that hosts the engine: builds it through an engine group when created and
 * detaches it when destroyed.
 */
public class HostActivity extends Activity {
    public EngineGroup engineGroup;
    public FlutterEngine flutterEngine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engineGroup = new EngineGroup(this, null);
        flutterEngine = engineGroup.createEngine(new EngineOptions(this));
    }

    /**
     * Called while the engine is being built, once its messenger and plugins are in place.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    public void onDestroy() {
        // Detaching the JNI runs the engine's lifecycle listeners, which tear the engine down.
        flutterEngine.flutterJNI.detachFromNativeAndReleaseResources();
        super.onDestroy();
    }
}

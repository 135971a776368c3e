package app.engine;

/**
 * Told when its engine restarts or is destroyed.
 */
public interface EngineLifecycleListener {
    void onPreEngineRestart();

    void destroy();
}

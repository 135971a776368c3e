package app.engine;

/**
 * Drops a destroyed engine from the group that created it.
 */
public final class GroupLifecycleListener implements EngineLifecycleListener {
    public final EngineGroup group;
    public final FlutterEngine engine;

    public GroupLifecycleListener(EngineGroup group, FlutterEngine engine) {
        this.group = group;
        this.engine = engine;
    }

    @Override
    public final void onPreEngineRestart() {
    }

    @Override
    public final void destroy() {
        group.engines.remove(engine);
    }
}

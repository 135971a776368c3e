package app.engine;

import android.util.SparseArray;

import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

import java.util.Iterator;

/**
 * Reacts to engine lifecycle events. destroy first forwards to every listener registered on the
 * engine, then disposes every platform view held by both controllers, and finally clears the
 * accessibility handler. The pre-restart hook does nothing.
 */
public final class EngineLifecycle implements EngineLifecycleListener {
    public final FlutterEngine engine;

    public EngineLifecycle(FlutterEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void onPreEngineRestart() {
    }

    @Override
    public final void destroy() {
        // The listeners are held in a HashSet, so the order in which they are told to destroy is
        // not fixed.
        Iterator engineLifecycleListenerIterator = engine.lifecycleListeners.iterator();

        while (engineLifecycleListenerIterator.hasNext()) {
            EngineLifecycleListener engineLifecycleListener = (EngineLifecycleListener) engineLifecycleListenerIterator.next();
            engineLifecycleListener.destroy();
        }

        PlatformViewsController platformViewsController = this.engine.platformViewsController;
        SparseArray platformViewsControllerSparseArray = platformViewsController.platformViews;

        // The loop always takes the first key and relies on dispose removing that view from the
        // array, so the size drops on each pass until it reaches zero.
        while (platformViewsControllerSparseArray.size() > 0) {
            int n = platformViewsControllerSparseArray.keyAt(0);
            platformViewsController.channelHandler.dispose(n);
        }

        PlatformViewsController2 platformViewsController2 = this.engine.platformViewsController2;
        SparseArray platformViewsController2SparseArray = platformViewsController2.platformViews;

        // The same drain runs for the second controller's views, again relying on dispose removing
        // each entry.
        while (platformViewsController2SparseArray.size() > 0) {
            int n = platformViewsController2SparseArray.keyAt(0);
            platformViewsController2.channelHandler.dispose(n);
        }

        this.engine.accessibilityChannel.handler = null;
    }
}

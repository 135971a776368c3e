// Stand-in for the engine's platform view controller: keeps the views by id and disposes them.
package io.flutter.plugin.platform;

import android.util.SparseArray;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.HashMap;

public final class PlatformViewsController2 {
    public final SparseArray platformViews = new SparseArray();
    /** Answers the platform views channel; dispose comes from there. */
    public final PlatformViewsController2 channelHandler = this;
    public HashMap registry = new HashMap();
    public FlutterJNI flutterJNI;

    public void dispose(int viewId) {
        platformViews.remove(viewId);
    }
}

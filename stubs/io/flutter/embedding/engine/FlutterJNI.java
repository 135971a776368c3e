// Stand-in for the Flutter engine's JNI bridge, with no native code and messages as Java objects.
package io.flutter.embedding.engine;

import app.engine.EngineLifecycleListener;

import dart.BinaryMessenger;
import dart.Entrypoint;

import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;

import localization.LocalizationSupport;

import systemchannels.SettingsChannel;

/**
 * Keeps what the engine is handed, records the entrypoint it runs (and how many messages came
 * before it), the engine id a spawn is given and every message (channel,
 * message) and reply (by reply id) sent to Dart, and takes messages from Dart through
 * {@link #handlePlatformMessage}. A method call is a ChannelCall; a reply is [result] on success,
 * [code, message, details] on error and null when the method is not implemented.
 */
public class FlutterJNI {
    public boolean attached;
    public BinaryMessenger platformMessageHandler;
    public final ArrayList<EngineLifecycleListener> engineLifecycleListeners = new ArrayList<>();
    public PlatformViewsController platformViewsController;
    public PlatformViewsController2 platformViewsController2;
    public LocalizationSupport localizationPlugin;
    public Object deferredComponentManager;
    public SettingsChannel settingsChannel;
    public Entrypoint entrypoint;
    public List entrypointArgs;
    public int messagesBeforeEntrypoint;
    public long engineId;
    public final ArrayList<Pair> messagesToDart = new ArrayList<>();
    public final HashMap<Integer, Object> replies = new HashMap<>();

    public boolean isAttached() {
        return attached;
    }

    public void attachToNative() {
        attached = true;
    }

    public FlutterJNI spawn(String function, String library, String route, List args, long engineId) {
        FlutterJNI spawned = new FlutterJNI();
        spawned.attachToNative();
        spawned.entrypoint = new Entrypoint(entrypoint.bundlePath, function);
        spawned.entrypoint.library = library;
        spawned.entrypointArgs = args;
        spawned.engineId = engineId;
        return spawned;
    }

    public void setPlatformMessageHandler(BinaryMessenger handler) {
        platformMessageHandler = handler;
    }

    public void addEngineLifecycleListener(EngineLifecycleListener listener) {
        engineLifecycleListeners.add(listener);
    }

    public void setPlatformViewsController(PlatformViewsController controller) {
        platformViewsController = controller;
    }

    public void setPlatformViewsController2(PlatformViewsController2 controller) {
        platformViewsController2 = controller;
    }

    public void setLocalizationPlugin(LocalizationSupport plugin) {
        localizationPlugin = plugin;
    }

    public void setDeferredComponentManager(Object manager) {
        deferredComponentManager = manager;
    }

    public void setSettingsChannel(SettingsChannel channel) {
        settingsChannel = channel;
    }

    /** The engine runs the Dart entrypoint. */
    public void runBundleAndSnapshotFromLibrary(Entrypoint entrypoint, List args) {
        this.entrypoint = entrypoint;
        this.entrypointArgs = args;
        messagesBeforeEntrypoint = messagesToDart.size();
    }

    /** Dart sends a message on a channel; its reply is recorded under replyId. */
    public void handlePlatformMessage(String channel, Object message, int replyId) {
        platformMessageHandler.handleMessageFromDart(channel, message, replyId);
    }

    public void invokePlatformMessageResponseCallback(int replyId, Object reply) {
        replies.put(replyId, reply);
    }

    public void dispatchPlatformMessage(String channel, Object message) {
        messagesToDart.add(new Pair(channel, message));
    }

    public void detachFromNativeAndReleaseResources() {
        attached = false;
        for (EngineLifecycleListener listener : engineLifecycleListeners) {
            listener.destroy();
        }
    }
}

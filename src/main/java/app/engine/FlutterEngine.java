/*
 * Builds one engine and wires its parts together in a fixed order. It first takes a unique id from
 * a static counter and registers itself in a static map. It then wraps a given or new FlutterJNI
 * in a BinaryMessenger and builds the channels on that messenger. After making sure the loader is
 * initialized, it hands the platform-view controllers, localization and settings to the JNI, and
 * only then attaches to native. The renderer, plugin host, plugin registration and startup hooks
 * follow only after a successful attach.
 */
package app.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import channels.IndexedChannel;

import dart.BinaryMessenger;

import embedding.DeferredChannel;
import embedding.FlutterInjector;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

import java.util.HashMap;
import java.util.HashSet;

import loader.EngineLoader;

import localization.LocalizationSupport;

import logging.Errors;

import plugins.PluginHost;

import processtext.TextProcessor;

import registrant.GeneratedRegistrant;

import startup.EngineHooks;

import systemchannels.AccessibilityEvents;
import systemchannels.ChannelCall;
import systemchannels.LocaleChannel;
import systemchannels.SettingsChannel;
import systemchannels.SwitchedChannel;
import systemchannels.TextInputChannel;

public final class FlutterEngine {
    public final FlutterJNI flutterJNI;

    public final BinaryMessenger dartMessenger;
    public final SettingsChannel settingsChannel;
    public final IndexedChannel backGestureChannel;
    public final IndexedChannel mouseCursorChannel;
    public final AccessibilityEvents accessibilityChannel;
    public final TextInputChannel textInputChannel;
    public final LocaleChannel localeChannel;
    public final SwitchedChannel lifecycleChannel;
    public final SwitchedChannel keyEventChannel;
    public final ChannelCall restorationChannel;
    public final IndexedChannel navigationChannel;
    public final IndexedChannel platformViewsChannel;
    public final ChannelCall systemChannel;
    public final ChannelCall keyboardChannel;

    public final FlutterInjector flutterLoader;
    public final HashSet lifecycleListeners = new HashSet();
    public final PluginHost pluginRegistry;
    public final LocalizationSupport localizationPlugin;
    public final PlatformViewsController2 platformViewsController2;
    public final PlatformViewsController platformViewsController;
    public final EngineLifecycle lifecycle;
    public final FlutterRenderer renderer;
    /**
     * Static id counter shared by all engines, starting at 1; EngineGroup reads it to pass the
     * upcoming id into a spawn call.
     */
    public static long nextId = 1L;
    public final long engineId;
    /**
     * Maps engineId to engine; each engine puts itself here before any other setup in its
     * constructor.
     */
    public static final HashMap engineRegistry = new HashMap();


    public FlutterEngine(Context context, FlutterJNI flutterJNI, PlatformViewsController platformViewsController, boolean isAutoRegisterPlugins, boolean isRestoring) {
        this.lifecycle = new EngineLifecycle(this);
        // The id is read before the counter moves, so the first engine gets 1 and the next gets 2.
        this.engineId = nextId;
        ++nextId;
        engineRegistry.put(engineId, this);

        AssetManager assets;
        // Assets come from a package context made for the app's own package; if that name cannot
        // be resolved, the given context's assets are used instead.
        try {
            assets = context.createPackageContext(context.getPackageName(), 0).getAssets();
        } catch (PackageManager.NameNotFoundException e) {
            assets = context.getAssets();
        }

        FlutterInjector flutterInjector = FlutterInjector.instance();

        // A null JNI means a new native handle is created; EngineGroup passes null for its first
        // engine and a spawned handle otherwise.
        if (flutterJNI == null) {
            flutterJNI = new FlutterJNI();
        }

        this.flutterJNI = flutterJNI;

        this.dartMessenger = new BinaryMessenger(
                this.flutterJNI,
                assets,
                this.engineId
        );

        // Incoming platform messages from the JNI go to the messenger's handler, so the messenger
        // has to exist before this call.
        this.flutterJNI.setPlatformMessageHandler(this.dartMessenger.platformMessageHandler);

        FlutterInjector.instance();
        flutterLoader = new FlutterInjector(this.dartMessenger, this.flutterJNI);

        new DeferredChannel(dartMessenger);

        this.localeChannel = new LocaleChannel(dartMessenger);

        // Kept local: it is handed only to the localization support built further down.
        ChannelCall localizationChannel = new ChannelCall(dartMessenger, 1);


        this.navigationChannel = new IndexedChannel(dartMessenger, 11);
        this.lifecycleChannel = new SwitchedChannel(dartMessenger, 1);
        this.keyEventChannel = new SwitchedChannel(dartMessenger, 0);

        this.restorationChannel = new ChannelCall(dartMessenger, 2);

        // Built on the package manager and used only by the TextProcessor added at the very end.
        ChannelCall packageManagerChannel = new ChannelCall(dartMessenger, context.getPackageManager());

        accessibilityChannel = new AccessibilityEvents(dartMessenger, isRestoring);


        mouseCursorChannel = new IndexedChannel(dartMessenger, 20);


        backGestureChannel = new IndexedChannel(dartMessenger, 22);


        this.settingsChannel = new SettingsChannel(dartMessenger);

        platformViewsChannel = new IndexedChannel(dartMessenger, 24);


        this.textInputChannel = new TextInputChannel(dartMessenger);

        this.keyboardChannel = new ChannelCall(dartMessenger, 5);

        this.localizationPlugin = new LocalizationSupport(context, localizationChannel);

        // The loader is initialized here only for a JNI that is not attached yet, using the given
        // context and no extra arguments; an already-attached spawned handle skips this.
        EngineLoader loader = (EngineLoader) flutterInjector.primary;
        if (!this.flutterJNI.isAttached()) {
            loader.startInitialization(context.getApplicationContext());
            loader.ensureInitializationComplete(context, null);
        }

        this.platformViewsController = platformViewsController;

        this.platformViewsController2 = new PlatformViewsController2();

        // The second controller gets the first one's registry object, and both controllers get
        // this engine's JNI before the JNI learns about them.
        this.platformViewsController2.registry = this.platformViewsController.registry;

        this.platformViewsController2.flutterJNI = this.flutterJNI;

        this.platformViewsController.flutterJNI = this.flutterJNI;

        this.flutterJNI.addEngineLifecycleListener(this.lifecycle);

        this.flutterJNI.setPlatformViewsController(this.platformViewsController);

        this.flutterJNI.setPlatformViewsController2(this.platformViewsController2);

        this.flutterJNI.setLocalizationPlugin(this.localizationPlugin);

        this.flutterJNI.setDeferredComponentManager(null);

        this.flutterJNI.setSettingsChannel(this.settingsChannel);


        // Attach happens only if needed. If the JNI is still unattached afterwards, Errors.fatal
        // is called and throw null ends construction with a NullPointerException.
        if (!this.flutterJNI.isAttached()) {
            this.flutterJNI.attachToNative();
            if (!this.flutterJNI.isAttached()) {
                Errors.fatal("FlutterEngine failed to attach to its native Object reference.");
                throw null;
            }
        }

        this.renderer = new FlutterRenderer(this.flutterJNI);
        this.systemChannel = new ChannelCall(12, false);

        // The system channel's method and arguments fields carry the two platform-view
        // controllers.
        this.systemChannel.method = this.platformViewsController;
        this.systemChannel.arguments = this.platformViewsController2;


        this.pluginRegistry = new PluginHost(context.getApplicationContext(), this, loader);

        // The current locales from the resource configuration are sent once during construction.
        this.localizationPlugin.sendLocales(context.getResources().getConfiguration());

        // Generated plugins are registered only when both the caller and the loader settings allow
        // it.
        if (isAutoRegisterPlugins && loader.settings.autoRegisterPlugins) {
            GeneratedRegistrant.registerWith(this);
        }

        EngineHooks.onEngineCreated(context, this);

        // The text processor is added last, after the engine-created hooks have run.
        this.pluginRegistry.add(new TextProcessor(packageManagerChannel));
    }
}

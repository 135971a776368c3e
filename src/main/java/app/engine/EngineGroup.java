/*
 * Sets up a shared loader once and then builds engines that either start fresh or are spawned from
 * an existing one. The constructor runs the loader's two-step initialization only when the loader
 * says it has not run yet. createEngine builds the first engine with its own native handle and
 * starts its entrypoint. Every later engine is spawned from the native handle of the engine at
 * index 0. Each successful engine is appended to the list and gets a group listener, so the list
 * order decides which engine later ones spawn from.
 */
package app.engine;

import android.content.Context;

import app.input.HostActivity;

import dart.Entrypoint;

import embedding.FlutterInjector;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.platform.PlatformViewsController;

import java.util.ArrayList;
import java.util.List;

import loader.EngineLoader;

import logging.Errors;

public final class EngineGroup {
    /**
     * Engines in creation order; the entry at index 0 is the source that every later createEngine
     * call spawns from.
     */
    public final ArrayList engines = new ArrayList();

    /**
     * Initializes the loader only if it reports it is not yet initialized, handing it
     * initializationArgs.
     */
    public EngineGroup(HostActivity context, String[] initializationArgs) {
        EngineLoader flutterLoader = (EngineLoader) FlutterInjector.instance().primary;
        if (!flutterLoader.initialized) {
            flutterLoader.startInitialization(context.getApplicationContext());
            flutterLoader.ensureInitializationComplete(context.getApplicationContext(), initializationArgs);
        }
    }

    public final FlutterEngine createEngine(EngineOptions options) {
        Context context = options.context;
        Entrypoint dartEntrypoint = options.dartEntrypoint;
        String initialRoute = options.initialRoute;
        List dartEntrypointArgs = options.dartEntrypointArgs;
        FlutterEngine createdEngine;
        PlatformViewsController platformViewsController = new PlatformViewsController();
        boolean autoRegisterPlugins = options.autoRegisterPlugins;
        boolean waitForRestorationData = options.waitForRestorationData;
        // With no entrypoint in the options, a default one is built from the loader's bundle path
        // and the function name "main". This needs the loader to be initialized already, otherwise
        // an AssertionError is thrown.
        if (dartEntrypoint == null) {
            EngineLoader flutterLoader = (EngineLoader) FlutterInjector.instance().primary;
            if (!flutterLoader.initialized) {
                throw new AssertionError("DartEntrypoints can only be created once a FlutterEngine is created.");
            }

            dartEntrypoint = new Entrypoint(flutterLoader.settings.bundlePath, "main");
        }

        // For the first engine a null JNI is passed, so the engine makes its own. The initial
        // route is sent on the lifecycle channel before the entrypoint is executed.
        if (engines.size() == 0) {
            createdEngine = new FlutterEngine(context, null, platformViewsController, autoRegisterPlugins, waitForRestorationData);
            if (initialRoute != null) {
                createdEngine.lifecycleChannel.channel.invokeMethod("setInitialRoute", initialRoute, null);
            }

            createdEngine.dartMessenger.executeDartEntrypoint(dartEntrypoint, dartEntrypointArgs);
        } else {
            FlutterEngine firstEngine = (FlutterEngine) engines.get(0);
            // Spawning needs the first engine attached to native; otherwise an illegal-state error
            // is reported and null is returned without adding anything to the list.
            if (!firstEngine.flutterJNI.isAttached()) {
                Errors.illegalState("Spawn can only be called on a fully constructed FlutterEngine");
                return null;
            }

            // FlutterEngine.nextId is read here and is also the value the constructor then takes
            // as its engineId, so the spawned handle and the new engine agree on the id.
            FlutterJNI flutterJNI = firstEngine.flutterJNI.spawn(dartEntrypoint.functionName, dartEntrypoint.library, initialRoute, dartEntrypointArgs, FlutterEngine.nextId);
            createdEngine = new FlutterEngine(context, flutterJNI, platformViewsController, autoRegisterPlugins, waitForRestorationData);
        }

        engines.add(createdEngine);

        GroupLifecycleListener lifecycleListener = new GroupLifecycleListener(this, createdEngine);

        createdEngine.lifecycleListeners.add(lifecycleListener);
        return createdEngine;
    }
}

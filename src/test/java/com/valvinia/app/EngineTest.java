/*
 * Checks how EngineGroup creates engines and how an activity's engine is torn down. The first
 * engine is created fresh: its initial route goes out on flutter/navigation just before the
 * entrypoint runs, and it runs main from the loader's bundle. Each later engine is spawned from
 * the first, with the next engine id, and is added to the group. Destroying the activity empties
 * the group and clears both platform-view maps and the accessibility handler.
 */
package com.valvinia.app;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import app.engine.EngineGroup;
import app.engine.EngineOptions;
import app.engine.FlutterEngine;
import app.input.KeyEventDispatch;
import app.input.KeyEventHandler;

import embedding.FlutterInjector;

import io.flutter.embedding.engine.FlutterJNI;

import kotlin.Pair;

import loader.EngineLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import systemchannels.ChannelCall;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /** The call sent to Dart on the channel at that place of the JNI's record. */
    static ChannelCall sent(FlutterJNI jni, int index, String channel) {
        // messagesToDart records every message sent in order, as a pair of channel name and
        // payload.
        Pair message = jni.messagesToDart.get(index);
        assertEquals(channel, message.getFirst());
        return (ChannelCall) message.getSecond();
    }

    static void assertRegisteredAndSentTheLocales(FlutterEngine engine, Context context) {
        ChannelCall call = sent(engine.flutterJNI, 0, "flutter/localization");
        assertEquals("setLocale", call.method);
        // The locales go out as a list of language tags, compared here joined by commas.
        assertEquals(context.getResources().getConfiguration().getLocales().toLanguageTags(), String.join(",", (Iterable<String>) call.arguments));
        assertSame(engine, FlutterEngine.engineRegistry.get(engine.engineId));
    }

    @Test
    public void createsTheFirstEngineFreshAndSpawnsTheNextFromIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Context context = activity.getApplicationContext();
        EngineGroup group = new EngineGroup(activity, null);
        EngineOptions options = new EngineOptions(context);
        // A route is set so that the test can find the setInitialRoute message.
        options.initialRoute = "/balanza";

        FlutterEngine first = group.createEngine(options);
        FlutterJNI jni = first.flutterJNI;
        // messagesBeforeEntrypoint counts the messages sent before the entrypoint ran, so the one
        // just before that point must be the route. The route has to be set before Dart starts.
        ChannelCall route = sent(jni, jni.messagesBeforeEntrypoint - 1, "flutter/navigation");
        assertEquals(asList("setInitialRoute", "/balanza"), asList(route.method, route.arguments));
        assertEquals(((EngineLoader) FlutterInjector.instance().primary).settings.bundlePath, jni.entrypoint.bundlePath);
        assertEquals("main", jni.entrypoint.functionName);
        assertRegisteredAndSentTheLocales(first, context);

        FlutterEngine second = group.createEngine(new EngineOptions(context));
        // Engine ids go up by one per engine.
        assertEquals(first.engineId + 1, second.engineId);
        assertEquals(second.engineId, second.flutterJNI.engineId);
        assertEquals("main", second.flutterJNI.entrypoint.functionName);
        assertRegisteredAndSentTheLocales(second, context);
        assertEquals(asList(first, second), group.engines);

        // Marking the first engine's JNI detached makes the next spawn fail. The call returns
        // null, logs under the FlutterEngine tag, and the group keeps its two engines.
        jni.attached = false;
        assertNull(group.createEngine(new EngineOptions(context)));
        assertEquals("Spawn can only be called on a fully constructed FlutterEngine", ShadowLog.getLogsForTag("FlutterEngine").get(0).msg);
        assertEquals(2, group.engines.size());
    }

    @Test
    public void destroyingTheActivityTearsItsEngineDown() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        FlutterEngine engine = activity.flutterEngine;
        engine.platformViewsController.platformViews.put(3, new View(activity));
        engine.platformViewsController.platformViews.put(7, new View(activity));
        engine.platformViewsController2.platformViews.put(5, new View(activity));
        // The activity is set as handler so that the test can show teardown clearing it.
        engine.accessibilityChannel.handler = activity;

        // destroy() runs HostActivity.onDestroy, which detaches the JNI. The group's lifecycle
        // listener then removes the engine from engineGroup.engines.
        controller.destroy();
        assertEquals(emptyList(), activity.engineGroup.engines);
        assertEquals(0, engine.platformViewsController.platformViews.size());
        assertEquals(0, engine.platformViewsController2.platformViews.size());
        assertNull(engine.accessibilityChannel.handler);
    }

    @Test
    public void keyEventDispatchStartsPastTheLastHandler() {
        // With a three-slot handler array the dispatch starts at index 3, one past the last slot
        // (index 2). Empty slots are enough for this check.
        FlutterInjector registry = new FlutterInjector(new KeyEventHandler[3], null);
        KeyEventDispatch dispatch = new KeyEventDispatch(registry, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(3, dispatch.handlerIndex);
        assertFalse(dispatch.handled);
    }
}

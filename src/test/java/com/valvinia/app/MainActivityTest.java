/*
 * Starts MainActivity with only BLUETOOTH_CONNECT granted. Checks that the engine is attached and
 * running main, and that both method channels answer a list call.
 */
package com.valvinia.app;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import io.flutter.embedding.engine.FlutterJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheEngineAndAnswersOnBothMethodChannels() {
        // Granted before the activity is built; without it listBondedDevices would answer the
        // permission error instead of a list.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlutterJNI jni = activity.flutterEngine.flutterJNI;
        assertTrue(jni.isAttached());
        assertEquals("main", jni.entrypoint.functionName);
        // Robolectric reports no USB devices and no bonded devices here, so each success reply is
        // a one-item list holding an empty list.
        assertEquals(singletonList(emptyList()), DartSide.call(activity, activity.usbChannelName, "listDevices", null));
        assertEquals(singletonList(emptyList()), DartSide.call(activity, activity.bluetoothChannelName, "listBondedDevices", null));
    }
}

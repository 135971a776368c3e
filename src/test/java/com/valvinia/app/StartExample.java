/*
 * Bonds one device named Balanza to the adapter and grants BLUETOOTH_CONNECT before MainActivity
 * starts, so listBondedDevices answers with that device. listDevices answers with whatever USB
 * devices Robolectric reports.
 */
package com.valvinia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The README's start command, not part of the test run: starts MainActivity, plays the Dart side
 * for listDevices and listBondedDevices, and prints both replies.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        // Granted before the activity is built; without it listBondedDevices would print the
        // permission error instead of the device.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Balanza");
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        // Set on the adapter from BLUETOOTH_SERVICE, the same service the activity reads its
        // adapter from.
        shadowOf(manager.getAdapter()).setBondedDevices(Collections.singleton(device));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each reply prints as a list: a success holds the value as its one item.
        System.out.println("listDevices -> " + DartSide.call(activity, activity.usbChannelName, "listDevices", null));
        System.out.println("listBondedDevices -> " + DartSide.call(activity, activity.bluetoothChannelName, "listBondedDevices", null));
    }
}

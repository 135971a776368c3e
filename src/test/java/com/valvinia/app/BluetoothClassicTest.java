/*
 * Exercises MainActivity's Bluetooth Classic channel under Robolectric: permissions, listing
 * bonded devices, connecting, streaming reads as events, and stopping them by cancel or
 * disconnect. Calls go through DartSide, which delivers a method call and runs the main looper
 * until the reply arrives. A success reply is a one-item list holding the value. An error reply
 * has three items: code, message and details.
 */
package com.valvinia.app;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Connecting needs both permissions, while listing bonded devices needs only BLUETOOTH_CONNECT
     * (see the listing and connect-error tests).
     */
    static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

    MainActivity activity;
    BluetoothAdapter adapter;

    @Before
    public void start() {
        // setup() drives the activity through create, start and resume, so its engine and channels
        // exist before each test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    Object call(String method, Object arguments) {
        return DartSide.call(activity, activity.bluetoothChannelName, method, arguments);
    }

    static BluetoothDevice device(String address, String name, ParcelUuid... uuids) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Passing no UUIDs leaves the device reporting null, which the channel lists as an empty
        // uuids list (checked at the end of the listing test).
        shadowOf(device).setUuids(uuids.length == 0 ? null : uuids);
        return device;
    }

    /** The socket the device hands out, which the test feeds. */
    BluetoothSocket socket() throws IOException {
        // Uses the same address and activity.socketUuid as ConnectTask.connect, so the test
        // reaches the socket the activity connected.
        return adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(activity.socketUuid);
    }

    /** Connects and listens, answering both calls. */
    BluetoothSocket connectAndListen() throws IOException {
        grant(PERMISSIONS);
        // The address is padded with a space and a tab, which connect trims away. A reply of
        // [null] means success.
        assertEquals(singletonList(null), call("connect", Map.of("address", " " + ADDRESS + "\t")));
        // listen registers the sink the reader posts to. Without it, every chunk would be dropped.
        assertEquals(singletonList(null), DartSide.call(activity, activity.bluetoothEventsChannelName, "listen", null));
        return socket();
    }

    /** Feeds the socket from a thread that then ends, so that the read after it fails. */
    static void feedFromEndingThread(OutputStream feeder, String text) throws InterruptedException {
        Thread thread = new Thread(() -> {
            try {
                feeder.write(text.getBytes());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        thread.start();
        // join makes sure the write is finished before the caller goes on to wait for events.
        thread.join();
    }

    List<Object> events() {
        return DartSide.messages(activity, activity.bluetoothEventsChannelName);
    }

    @Test
    public void ensurePermissionsAnswersAtOnceOrAfterTheRequest() {
        // send is used instead of call because no reply may come until the permission result is
        // delivered.
        int first = DartSide.send(activity, activity.bluetoothChannelName, "ensurePermissions", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7012, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // No reply may exist yet, since the call waits for the request to be answered.
        assertFalse(activity.flutterEngine.flutterJNI.replies.containsKey(first));
        // The result must carry the same request code, 7012, to answer the waiting call.
        activity.onRequestPermissionsResult(7012, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(singletonList(true), DartSide.reply(activity, first));

        int second = DartSide.send(activity, activity.bluetoothChannelName, "ensurePermissions", null);
        // One denied permission out of two makes the answer false.
        activity.onRequestPermissionsResult(7012, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(singletonList(false), DartSide.reply(activity, second));

        // Once both permissions are granted, the call answers true at once, without a request.
        grant(PERMISSIONS);
        assertEquals(singletonList(true), call("ensurePermissions", null));
    }

    @Test
    public void listBondedDevicesSortsByNameOrAddress() {
        String spp = "00001101-0000-1000-8000-00805f9b34fb";
        // A HashSet has no order, so the order of the reply comes from the channel's own sorting.
        HashSet<BluetoothDevice> bonded = new HashSet<>(asList(
                device("00:11:22:33:44:01", "Zeta", ParcelUuid.fromString(spp)),
                device("00:11:22:33:44:02", null),
                device("00:11:22:33:44:03", "Alfa")));
        shadowOf(adapter).setBondedDevices(bonded);
        // Without BLUETOOTH_CONNECT the call answers the bluetooth_permission_required error code.
        assertEquals("bluetooth_permission_required", ((List<?>) call("listBondedDevices", null)).get(0));

        grant(Manifest.permission.BLUETOOTH_CONNECT);
        List<?> devices = (List<?>) ((List<?>) call("listBondedDevices", null)).get(0);
        List<Object> names = new ArrayList<>();
        for (Object device : devices) {
            names.add(((Map<?, ?>) device).get("name"));
        }
        // The unnamed device sorts by its address, which starts with a digit and so comes before
        // "Alfa" and "Zeta". It is then listed under the fallback name.
        assertEquals(asList("Bluetooth sin nombre", "Alfa", "Zeta"), names);
        Map<?, ?> zeta = (Map<?, ?>) devices.get(2);
        // Each device map carries address, bond state, type and the UUIDs as strings.
        assertEquals(asList("00:11:22:33:44:01", BluetoothDevice.BOND_BONDED, BluetoothDevice.DEVICE_TYPE_CLASSIC, singletonList(spp)),
                asList(zeta.get("address"), zeta.get("bondState"), zeta.get("type"), zeta.get("uuids")));
        assertEquals(emptyList(), ((Map<?, ?>) devices.get(1)).get("uuids"));
    }

    @Test
    public void connectAnswersErrorsForMissingPermissionOrAddress() {
        grant(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("bluetooth_permission_required", ((List<?>) call("connect", Map.of("address", ADDRESS))).get(0));
        grant(PERMISSIONS);
        // A missing address key gets invalid_device with a message and null details. An address of
        // only whitespace counts as missing once trimmed.
        assertEquals(asList("invalid_device", "Falta la dirección Bluetooth.", null), call("connect", Map.of()));
        assertEquals("invalid_device", ((List<?>) call("connect", Map.of("address", " \t "))).get(0));
    }

    @Test
    public void connectFailureAnswersAnError() throws IOException {
        grant(PERMISSIONS);
        // The shadow socket fails its connect once closed, with this exception.
        BluetoothSocket socket = socket();
        socket.close();
        shadowOf(socket).setConnectException(new IOException("rechazada"));
        assertEquals(asList("bluetooth_connect_error", "rechazada", null), call("connect", Map.of("address", ADDRESS)));
        // A failed connect stores no socket.
        assertNull(activity.bluetoothSocket);
    }

    @Test
    public void eventsCarryTheBytesReadThenTheReadError() throws Exception {
        OutputStream feeder = shadowOf(connectAndListen()).getInputStreamFeeder();
        // Bytes written before the reader runs may arrive in any number of chunks, so the test
        // joins the event bytes instead of counting events.
        feeder.write("ping".getBytes());
        feeder.write("pong".getBytes());
        feedFromEndingThread(feeder, "end!");
        // Waits for the error event that the failed read produces after the feeder thread ends;
        // every event before it is a data chunk.
        DartSide.await(() -> events().toString().contains("bluetooth_read_error"));
        StringBuilder read = new StringBuilder();
        List<Object> events = events();
        for (Object event : events.subList(0, events.size() - 1)) {
            read.append(new String((byte[]) ((List<?>) event).get(0)));
        }
        assertEquals("pingpong" + "end!", read.toString());
        // The last event is an error reply: code, message and details.
        assertEquals(3, ((List<?>) events.get(events.size() - 1)).size());
    }

    @Test
    public void nothingIsSentAfterCancel() throws Exception {
        BluetoothSocket socket = connectAndListen();
        Thread reader = activity.readThread;
        // cancel clears the sink. Neither the late bytes nor the read failure that follows may
        // reach an event.
        assertEquals(singletonList(null), DartSide.call(activity, activity.bluetoothEventsChannelName, "cancel", null));
        feedFromEndingThread(shadowOf(socket).getInputStreamFeeder(), "late");
        // Waits for the reader to end, so that anything it might still post has already been
        // pumped before the check.
        DartSide.await(() -> !reader.isAlive());
        assertEquals(emptyList(), events());
    }

    @Test
    public void disconnectStopsTheReaderAndClosesTheSocket() throws IOException {
        BluetoothSocket socket = connectAndListen();
        Thread reader = activity.readThread;
        assertTrue(socket.isConnected());
        // disconnect closes the socket and clears both the stored socket and readThread. The
        // reader's resulting read failure must send no error event.
        assertEquals(singletonList(null), call("disconnect", null));
        assertFalse(socket.isConnected());
        assertNull(activity.bluetoothSocket);
        DartSide.await(() -> !reader.isAlive());
        assertEquals(emptyList(), events());
    }
}

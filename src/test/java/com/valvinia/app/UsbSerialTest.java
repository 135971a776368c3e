/*
 * Drives the app's USB serial support from the Dart side under Robolectric. Each test attaches
 * fake CDC devices to the shadow UsbManager, sends method calls on the activity's USB channel, and
 * checks both the replies and the activity's port, reader and pending-permission fields. A reply
 * is a list: [null] or [value] on success, and [code, message, details] on error. Serial input is
 * injected by writing into the open port's shadow connection. Event messages are read back from
 * the events channel after a "listen". Each test starts from a fresh activity built in start().
 */
package com.valvinia.app;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import usb.SerialIoManager;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialTest {
    /**
     * Kept so a test can drive the rest of the lifecycle, as the destroy test does.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    UsbManager usbManager;

    @Before
    public void start() {
        // setup() takes the activity through its creation callbacks, so the USB and events
        // channels are in place before any test sends a call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    /** A device with a communication interface and a second interface of the given class, with bulk endpoints of 4-byte packets. */
    static UsbDevice device(String name, int dataClass) {
        // The communication-class interface (subclass 2, protocol 1) has no endpoints. The port
        // stub finds it by class and sends its line and control requests to this interface's id,
        // 0.
        UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, null, dataClass, 0, 0);
        // 0x81 has the direction bit set, so it is the bulk IN endpoint the port reads from, and
        // 0x02 is bulk OUT. The max packet size of 4 caps each read at 4 bytes, which is why every
        // injected text ("ping", "pong", "end!", "late") is four characters.
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 4, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 4, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {control, data});
        // Vendor 0x2341, product 0x0043 and the two name strings are exactly what
        // listDevicesListsSerialDevicesOnly expects back.
        return new UsbDevice.Builder(name, 0x2341, 0x0043, 2, 0, 0, "Valvinia", "Válvula", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /**
     * permitted sets whether the shadow manager reports USB permission for the device; false sends
     * connect down the permission-request path.
     */
    UsbDevice attach(boolean permitted) {
        UsbDevice device = device("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_CDC_DATA);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    Object call(String method, Object arguments) {
        return DartSide.call(activity, activity.usbChannelName, method, arguments);
    }

    /**
     * Takes alternating key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at i
     * + 1. Example: ("deviceId", 0, "baudRate", 115200) gives {deviceId=0, baudRate=115200}.
     */
    static Map<String, Object> arguments(Object... keysAndValues) {
        HashMap<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return arguments;
    }

    /** Writes to the open port's device; from a thread that then ends, the read after that fails. */
    void incoming(String text, boolean fromEndingThread) throws InterruptedException {
        // Needs a connected port; with usbSerialPort null this throws NullPointerException.
        Runnable write = () -> shadowOf(activity.usbSerialPort.connection).writeIncomingData(text.getBytes());
        if (fromEndingThread) {
            Thread thread = new Thread(write);
            thread.start();
            // join ensures the writing thread has ended before the caller goes on.
            thread.join();
        } else {
            write.run();
        }
    }

    /** The events sent to Dart, byte chunks as text. */
    List<Object> events() {
        ArrayList<Object> events = new ArrayList<>();
        for (Object message : DartSide.messages(activity, activity.usbEventsChannelName)) {
            List<?> envelope = (List<?>) message;
            // A one-element envelope is a byte chunk and becomes a String, so [bytes of "ping"]
            // gives "ping". A three-element error list is kept as it is.
            events.add(envelope.size() == 1 ? new String((byte[]) envelope.get(0)) : envelope);
        }
        return events;
    }

    @Test
    public void listDevicesListsSerialDevicesOnly() {
        attach(true);
        // This second device's data interface is vendor-specific rather than CDC data, so it is
        // not probed as serial and only the first device is listed.
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_VENDOR_SPEC), true);
        Map<String, Object> expected = new HashMap<>();
        expected.put("deviceId", 0);
        expected.put("deviceName", "/dev/bus/usb/001/002");
        expected.put("vendorId", 0x2341);
        expected.put("productId", 0x0043);
        expected.put("productName", "Válvula");
        expected.put("manufacturerName", "Valvinia");
        // The success reply wraps one list holding one map per serial device.
        assertEquals(singletonList(singletonList(expected)), call("listDevices", null));
    }

    @Test
    public void connectOpensThePortWithTheCallsSettings() {
        attach(true);
        // With only deviceId given, the port is opened at 9600 baud, 8 data bits, 1 stop bit, no
        // parity, and with DTR and RTS both raised.
        assertEquals(singletonList(null), call("connect", arguments("deviceId", 0)));
        UsbSerialPort port = activity.usbSerialPort;
        assertEquals(asList(9600, 8, 1, 0), asList(port.baudRate, port.dataBits, port.stopBits, port.parity));
        assertTrue(port.dtr && port.rts);
        assertTrue(activity.serialIoManager.running);

        // "Even" with a capital letter still maps to parity 2.
        call("connect", arguments("deviceId", 0, "baudRate", 115200, "dataBits", 7, "stopBits", 2, "parity", "Even"));
        assertNull("a new connect closes the current port", port.connection);
        port = activity.usbSerialPort;
        assertEquals(asList(115200, 7, 2, 2), asList(port.baudRate, port.dataBits, port.stopBits, port.parity));

        // An unsupported stopBits of 3 ends up as 1, and lowercase "odd" maps to parity 1.
        call("connect", arguments("deviceId", 0, "stopBits", 3, "parity", "odd"));
        assertEquals(asList(1, 1), asList(activity.usbSerialPort.stopBits, activity.usbSerialPort.parity));
    }

    @Test
    public void connectAnswersErrorsForAMissingOrUnknownDevice() {
        attach(true);
        assertEquals(asList("invalid_device", "Falta deviceId.", null), call("connect", arguments()));
        // An id that matches no attached device answers device_not_found and leaves no port open.
        assertEquals("device_not_found", ((List<?>) call("connect", arguments("deviceId", 99))).get(0));
        assertNull(activity.usbSerialPort);
    }

    @Test
    public void connectWithoutPermissionWaitsForTheAnswer() throws PendingIntent.CanceledException {
        UsbDevice device = attach(false);
        // send gives the reply id, which is looked up later because the answer only comes once
        // permission is decided.
        int granted = DartSide.send(activity, activity.usbChannelName, "connect", arguments("deviceId", 0, "baudRate", 19200));
        DartSide.messages(activity, activity.usbChannelName);
        assertFalse(activity.flutterEngine.flutterJNI.replies.containsKey(granted));
        // FLAG_NO_CREATE only looks up the PendingIntent the activity already made for its
        // permission action; it gives null if there is none.
        PendingIntent request = PendingIntent.getBroadcast(activity, 0,
                new Intent(activity.usbPermissionAction).setPackage(activity.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        answerPermission(request, device, true);
        // The connect waiting on permission answers only now, and it uses the 19200 baud from the
        // original call.
        assertEquals(singletonList(null), DartSide.reply(activity, granted));
        assertEquals(19200, activity.usbSerialPort.baudRate);
        assertNull(activity.pendingUsbResult);
        assertNull(activity.pendingSerialConfig);

        // The same request object is reused, since it matches the broadcast the activity
        // registered for.
        int denied = DartSide.send(activity, activity.usbChannelName, "connect", arguments("deviceId", 0));
        answerPermission(request, device, false);
        assertEquals(asList("permission_denied", "Permiso USB denegado.", null), DartSide.reply(activity, denied));
        assertNull(activity.usbSerialPort);
        assertNull(activity.pendingUsbResult);
    }

    /** Answers the permission request as the system does. */
    void answerPermission(PendingIntent request, UsbDevice device, boolean granted) throws PendingIntent.CanceledException {
        // PendingIntent.send fills the device and the grant flag into the broadcast as extras.
        request.send(activity, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void eventsCarryTheBytesReadThenTheReadError() throws InterruptedException {
        attach(true);
        call("connect", arguments("deviceId", 0));
        assertEquals(singletonList(null), DartSide.call(activity, activity.usbEventsChannelName, "listen", null));
        incoming("ping", false);
        incoming("pong", false);
        // Events come from the reader thread, so the test waits for the count instead of asserting
        // at once.
        DartSide.await(() -> events().size() == 2);
        // After "end!" the read fails, so a fourth event, the serial_read_error list, follows the
        // three chunks.
        incoming("end!", true);
        DartSide.await(() -> events().size() == 4);
        assertEquals(asList("ping", "pong", "end!", asList("serial_read_error", "USB read failed", null)), events());
    }

    @Test
    public void nothingIsSentAfterCancel() throws InterruptedException {
        attach(true);
        call("connect", arguments("deviceId", 0));
        DartSide.call(activity, activity.usbEventsChannelName, "listen", null);
        assertEquals(singletonList(null), DartSide.call(activity, activity.usbEventsChannelName, "cancel", null));
        // The thread is taken before the write, and the test waits for it to end so that a late
        // chunk or error would already have been sent.
        Thread reader = activity.serialIoManager.thread;
        incoming("late", true);
        DartSide.await(() -> !reader.isAlive());
        assertEquals(new ArrayList<>(), events());
    }

    @Test
    public void disconnectStopsTheReaderAndClosesThePort() {
        attach(true);
        call("connect", arguments("deviceId", 0));
        UsbSerialPort port = activity.usbSerialPort;
        SerialIoManager manager = activity.serialIoManager;
        // Disconnect closes the port, so its connection is null and the activity's field is
        // cleared. The reader thread stops on its own, hence the await.
        assertEquals(singletonList(null), call("disconnect", null));
        assertNull(port.connection);
        assertNull(activity.usbSerialPort);
        DartSide.await(() -> !manager.thread.isAlive());
    }

    @Test
    public void destroyClosesThePortUnregistersTheReceiverAndTearsTheEngineDown() {
        attach(true);
        call("connect", arguments("deviceId", 0));
        UsbSerialPort port = activity.usbSerialPort;
        // Runs onDestroy. Afterwards the port must be closed, no receiver must remain for the
        // permission action, the JNI must be detached and the engine group emptied.
        controller.destroy();
        assertNull(port.connection);
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(activity.usbPermissionAction)).isEmpty());
        assertFalse(activity.flutterEngine.flutterJNI.isAttached());
        assertTrue(activity.engineGroup.engines.isEmpty());
    }
}

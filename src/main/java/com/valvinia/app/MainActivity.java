/*
 * Android activity that hosts a Flutter engine and links Dart code to a USB serial device and a
 * Bluetooth classic socket. configureFlutterEngine gets the USB manager, registers the permission
 * broadcast receiver and binds two method-call channels and two event-stream channels to handlers
 * that are given this activity. openUsbDevice opens a matched device and stores the port and its
 * I/O manager in fields, and the disconnect methods close and clear them. onDestroy closes both
 * links, and onRequestPermissionsResult answers the Dart call waiting on a runtime permission
 * request.
 */
package com.valvinia.app;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import systemchannels.CallResult;

import app.engine.FlutterEngine;
import app.serial.EventSinkHandler;
import app.serial.PluginMethodHandler;

import channel.CommandChannel;

import dart.BinaryMessenger;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import platformchannel.EventEmitter;

import usb.SerialIoManager;

import receiver.PermissionReceiver;

import app.input.HostActivity;

import app.serial.SerialConfig;

public final class MainActivity extends HostActivity {
    /**
     * Dart reaches the handlers through these exact names, so renaming one on either side breaks
     * that channel.
     */
    public final String usbChannelName = "com.valvinia.app/usb_serial";
    public final String usbEventsChannelName = "com.valvinia.app/usb_serial_events";
    public final String bluetoothChannelName = "com.valvinia.app/bluetooth_classic";
    public final String bluetoothEventsChannelName = "com.valvinia.app/bluetooth_classic_events";

    /**
     * Used as the only action in the IntentFilter, so usbPermissionReceiver gets just broadcasts
     * that carry this action.
     */
    public final String usbPermissionAction = "com.valvinia.app.USB_PERMISSION";
    /**
     * onRequestPermissionsResult only resolves pendingPermissionResult for requests made with this
     * code.
     */
    public final int usbPermissionRequestCode = 7012;

    /**
     * Assigned in configureFlutterEngine, and openUsbDevice reads it, so opening a device before
     * the engine is configured fails.
     */
    public UsbManager usbManager;
    /**
     * Non-null only after openUsbDevice has opened and configured the port, and reset to null by
     * disconnectUsb.
     */
    public UsbSerialPort usbSerialPort;
    public SerialIoManager serialIoManager;

    public BluetoothSocket bluetoothSocket;

    public final UUID socketUuid;

    /**
     * disconnectBluetooth interrupts this thread and then drops it.
     */
    public Thread readThread;
    public EventEmitter usbChannel;
    public EventEmitter bluetoothChannel;

    public SerialConfig pendingSerialConfig;

    /**
     * Answered at most once with the grant outcome, then cleared.
     */
    public CallResult pendingPermissionResult;

    public CallResult pendingUsbResult;


    public MainActivity() {
        socketUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }

    public final PermissionReceiver usbPermissionReceiver = new PermissionReceiver(this, 1);

    public static final int ZERO = 0;

    /**
     * Interrupts the reader before closing the socket, and each step has its own catch so one
     * failure cannot skip the other. Both fields end up null even if a close throws, and with
     * nothing open it only nulls them.
     */
    public void disconnectBluetooth() {
        try {
            if (readThread != null) {
                readThread.interrupt();
            }
        } catch (Exception ignored) {
        }
        readThread = null;

        try {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
        } catch (Exception ignored) {
        }
        bluetoothSocket = null;
    }

    /**
     * Stops the I/O manager before closing the port it reads from, ignoring failures, and always
     * leaves both fields null.
     */
    public void disconnectUsb() {
        try {
            if (serialIoManager != null) {
                serialIoManager.stop();
            }
        } catch (Exception ignored) {
        }
        serialIoManager = null;

        try {
            if (usbSerialPort != null) {
                usbSerialPort.close();
            }
        } catch (IOException ignored) {
        }
        usbSerialPort = null;
    }

    public boolean hasBluetoothConnectPermission() {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 on, so older versions
        // count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void openUsbDevice(
            UsbDevice device,
            SerialConfig config,
            CallResult result) {

        UsbSerialDriver driver = null;
        // Matches by device id among the drivers the default prober recognises, and an
        // unrecognised device gets port_not_found.
        for (UsbSerialDriver candidate : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
            if (candidate.getDevice().getDeviceId() == device.getDeviceId()) {
                driver = candidate;
                break;
            }
        }

        if (driver == null || driver.getPorts().isEmpty()) {
            if (result != null)
                result.error(
                        "port_not_found",
                        "No hay puerto serial disponible.",
                        null);
            return;
        }

        // Open USB connection
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            if (result != null)
                result.error(
                        "open_failed",
                        "Android no pudo abrir el dispositivo USB.",
                        null);
            return;
        }

        try {
            // On a multi-port device only the first port is used.
            UsbSerialPort port = driver.getPorts().get(0);
            port.open(connection);
            // Two stop bits only when explicitly requested, otherwise one.
            int stopBits = config.stopBits == 2 ? 2 : 1;
            // Parity code: 2 for "even", 1 for "odd", 0 otherwise.
            int parity = 0;
            // Locale.ROOT keeps the lowercase step free of locale rules, so "EVEN" becomes "even"
            // and gives parity 2, while "none" or "mark" fall through to 0.
            String parityName = config.parity.toLowerCase(Locale.ROOT);
            if (parityName.equals("even")) {
                parity = 2;
            } else if (parityName.equals("odd")) {
                parity = 1;
            }
            // These codes match the library constants: parity 0, 1, 2 are none, odd, even and stop
            // bits 1 or 2, so 1.5 stop bits is never selected.
            port.setParameters(
                    config.baudRate,
                    config.dataBits,
                    stopBits,
                    parity);
            // DTR and RTS failures are ignored so a driver without these lines still connects.
            try {
                port.setDTR(true);
            } catch (Exception ignored) {
            }
            try {
                port.setRTS(true);
            } catch (Exception ignored) {
            }

            // The port field is set only once open and setParameters have succeeded.
            usbSerialPort = port;
            SerialIoManager manager = new SerialIoManager(port, MainActivity.this);
            manager.start();
            serialIoManager = manager;
            if (result != null)
                result.success(null);
        } catch (Exception e) {
            // On any failure the connection is closed and usbSerialPort cleared, even if the
            // failure came from starting the I/O manager.
            try {
                connection.close();
            } catch (Exception ignored) {
            }
            usbSerialPort = null;
            // Every reply is guarded because callers may pass a null result.
            if (result != null)
                result.error(
                        "serial_open_error",
                        e.getMessage() == null ? "Error abriendo el puerto serial." : e.getMessage(),
                        null);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(usbPermissionAction);
        // From API 33 on the export flag is passed, and RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbPermissionReceiver, filter);
        }
        BinaryMessenger messenger = flutterEngine.dartMessenger;
        new CommandChannel(messenger, usbChannelName).setMethodCallHandler(new PluginMethodHandler(this, 0));
        new CommandChannel(messenger, bluetoothChannelName).setMethodCallHandler(new PluginMethodHandler(this, 1));
        new CommandChannel(messenger, usbEventsChannelName).setStreamHandler(new EventSinkHandler(this, 0));
        new CommandChannel(messenger, bluetoothEventsChannelName).setStreamHandler(new EventSinkHandler(this, 1));
    }

    @Override
    public void onDestroy() {
        disconnectBluetooth();
        disconnectUsb();
        try {
            // Wrapped because unregistering a receiver that was never registered throws.
            unregisterReceiver(usbPermissionReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
        if (requestCode == usbPermissionRequestCode) {
            // An empty result array, which a cancelled request produces, counts as denied, and a
            // single denial also gives false, so GRANTED followed by DENIED yields false.
            boolean ok = grantResults.length != 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    ok = false;
                }
            }
            if (pendingPermissionResult != null) {
                pendingPermissionResult.success(ok);
            }
            pendingPermissionResult = null;
        }
    }
}

/*
 * Answers method calls from two channels on behalf of the activity. Kind 0 serves USB serial
 * calls: listDevices, connect and disconnect. Any other kind serves Bluetooth calls: connect,
 * disconnect, ensurePermissions and listBondedDevices. Except for the throw when usbManager is
 * unset, each path either answers the result with success, error or notImplemented, or passes it
 * on. A result is passed on by parking it in an activity field until a permission answer arrives,
 * or by giving it to the activity or a new thread. Device lists are sent as lists of string-keyed
 * maps built from Kotlin pairs.
 */
package app.serial;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelUuid;

import bluetooth.ConnectTask;

import com.valvinia.app.MainActivity;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import platformchannel.CallHandler;

import systemchannels.CallResult;
import systemchannels.ChannelCall;

public final class PluginMethodHandler implements CallHandler {
    /**
     * Selects the call set: 0 for USB serial, any other value for Bluetooth.
     */
    public final int kind;
    public final MainActivity activity;

    public PluginMethodHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(ChannelCall call, CallResult result) {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                String str = (String) call.method;
                // The switch is on the string's hash, and each case confirms with equals. A
                // different name with a matching hash falls through to notImplemented.
                switch (str.hashCode()) {
                    case 530405532:
                        if (str.equals("disconnect")) {
                            mainActivity.disconnectUsb();
                            result.success(null);
                            return;
                        }
                        break;
                    case 951351530:
                        if (str.equals("connect")) {
                            // The current USB link is closed before any checks, so even a connect
                            // that then fails leaves the port disconnected.
                            mainActivity.disconnectUsb();
                            Integer deviceId = (Integer) call.argument("deviceId");
                            // deviceId is the only required argument; without it the call fails
                            // with invalid_device.
                            if (deviceId == null) {
                                result.error("invalid_device", "Falta deviceId.", null);
                                return;
                            }
                            Integer baudRate = (Integer) call.argument("baudRate");
                            Integer dataBits = (Integer) call.argument("dataBits");
                            Integer stopBits = (Integer) call.argument("stopBits");
                            String parity = (String) call.argument("parity");
                            // Missing settings take defaults, so a call with only deviceId gets
                            // SerialConfig(9600, 8, 1, "none"). A non-null parity string is passed
                            // through unchecked.
                            SerialConfig config = new SerialConfig(
                                    baudRate != null ? baudRate.intValue() : 9600,
                                    dataBits != null ? dataBits.intValue() : 8,
                                    stopBits != null ? stopBits.intValue() : 1,
                                    parity == null ? "none" : parity);
                            UsbSerialProber defaultProber = UsbSerialProber.getDefaultProber();
                            UsbManager usbManager = mainActivity.usbManager;
                            // An unset usbManager raises Kotlin's uninitialized-property exception
                            // for that name. The same check is repeated before each later use of
                            // the field.
                            if (usbManager == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("usbManager");
                                throw null;
                            }
                            UsbSerialDriver driver = null;
                            // The first driver whose device id equals the requested id is used; if
                            // none matches, the call fails with device_not_found.
                            for (UsbSerialDriver candidate : defaultProber.findAllDrivers(usbManager)) {
                                if (candidate.getDevice().getDeviceId() == deviceId.intValue()) {
                                    driver = candidate;
                                    break;
                                }
                            }
                            if (driver == null) {
                                result.error("device_not_found", "No se encontró un driver USB serial compatible.", null);
                                return;
                            }
                            UsbDevice device = driver.getDevice();
                            UsbManager permissionManager = mainActivity.usbManager;
                            if (permissionManager == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("usbManager");
                                throw null;
                            }
                            // Without permission, the result and config are parked on the activity
                            // and the method returns without answering. A second connect made
                            // before the answer overwrites both fields.
                            if (!permissionManager.hasPermission(device)) {
                                mainActivity.pendingUsbResult = result;
                                mainActivity.pendingSerialConfig = config;
                                // FLAG_MUTABLE on API 31+, always FLAG_UPDATE_CURRENT
                                int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT;
                                // The intent carries the activity's permission action and is
                                // limited to this app's package. Request code 0 with
                                // FLAG_UPDATE_CURRENT means repeated requests reuse one
                                // PendingIntent and refresh its extras.
                                PendingIntent broadcast = PendingIntent.getBroadcast(mainActivity, 0,
                                        new Intent(mainActivity.usbPermissionAction).setPackage(mainActivity.getPackageName()), flags);
                                UsbManager requestManager = mainActivity.usbManager;
                                if (requestManager == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("usbManager");
                                    throw null;
                                }
                                requestManager.requestPermission(device, broadcast);
                                return;
                            }
                            // With permission already held, the device is opened at once, and the
                            // result goes along for the activity to answer.
                            mainActivity.openUsbDevice(device, config, result);
                            return;
                        }
                        break;
                    case 1871857247:
                        if (str.equals("listDevices")) {
                            // Every device that has a compatible driver becomes a map with six
                            // keys, in the order the prober returns them.
                            UsbSerialProber defaultProber = UsbSerialProber.getDefaultProber();
                            UsbManager usbManager = mainActivity.usbManager;
                            if (usbManager == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("usbManager");
                                throw null;
                            }
                            List<UsbSerialDriver> allDrivers = defaultProber.findAllDrivers(usbManager);
                            ArrayList deviceMaps = new ArrayList(allDrivers.size());
                            Iterator<UsbSerialDriver> it = allDrivers.iterator();
                            while (it.hasNext()) {
                                UsbDevice device = it.next().getDevice();
                                Pair[] pairs = new Pair[6];
                                pairs[0] = new Pair("deviceId", Integer.valueOf(device.getDeviceId()));
                                pairs[1] = new Pair("deviceName", device.getDeviceName());
                                pairs[2] = new Pair("vendorId", Integer.valueOf(device.getVendorId()));
                                pairs[3] = new Pair("productId", Integer.valueOf(device.getProductId()));
                                String productName;
                                // Reading the product and manufacturer names can throw
                                // SecurityException. Each such failure yields null for that key
                                // instead of failing the whole list.
                                try {
                                    productName = device.getProductName();
                                } catch (SecurityException ignored) {
                                    productName = null;
                                }
                                pairs[4] = new Pair("productName", productName);
                                String manufacturerName = null;
                                try {
                                    manufacturerName = device.getManufacturerName();
                                } catch (SecurityException ignored) {
                                }
                                pairs[5] = new Pair("manufacturerName", manufacturerName);
                                deviceMaps.add(MapsKt.mapOf(pairs));
                            }
                            result.success(deviceMaps);
                            return;
                        }
                        break;
                }
                result.notImplemented();
                return;
            }
            default: {
                MainActivity mainActivity2 = this.activity;
                // Bluetooth calls switch directly on the method name; unknown names fall through
                // to notImplemented.
                switch ((String) call.method) {
                    case "disconnect":
                        mainActivity2.disconnectBluetooth();
                        result.success(null);
                        return;
                    case "connect":
                        // Connecting needs the connect permission and, on API 31 and above,
                        // BLUETOOTH_SCAN as well.
                        if (mainActivity2.hasBluetoothConnectPermission() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || mainActivity2.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) {
                            // The address argument may be absent; null skips trimming and leads to
                            // invalid_device.
                            String address = (String) call.argument("address");
                            String trimmed = null;
                            if (address != null) {
                                // Strip leading and trailing whitespace and space characters
                                int start = 0;
                                int end = address.length() - 1;
                                boolean startFound = false;
                                // Two phases: start moves forward past blanks, then end moves back
                                // past blanks. Tracing "  AA:BB " (length 8): start goes from 0 to
                                // 2, end goes from 7 to 6, and subSequence(2, 7) gives "AA:BB". An
                                // all-blank or empty string ends as "". isSpaceChar also catches
                                // Unicode spaces, such as the no-break space, that isWhitespace
                                // misses.
                                while (start <= end) {
                                    char c = address.charAt(startFound ? end : start);
                                    boolean blank = Character.isWhitespace(c) || Character.isSpaceChar(c);
                                    if (!startFound) {
                                        if (!blank) {
                                            startFound = true;
                                        } else {
                                            start++;
                                        }
                                    } else {
                                        if (!blank) {
                                            break;
                                        }
                                        end--;
                                    }
                                }
                                trimmed = address.subSequence(start, end + 1).toString();
                            }
                            // A non-empty address drops the current Bluetooth link and starts
                            // ConnectTask on a new thread with the activity, address, result and
                            // kind 1. The handler returns at once, so the thread is left to
                            // answer.
                            if (trimmed != null && trimmed.length() != 0) {
                                mainActivity2.disconnectBluetooth();
                                new Thread(new ConnectTask(mainActivity2, trimmed, result, 1)).start();
                                return;
                            }
                            result.error("invalid_device", "Falta la dirección Bluetooth.", null);
                            return;
                        }
                        // Reached when either the connect permission or, on API 31 and above,
                        // BLUETOOTH_SCAN is missing.
                        result.error("bluetooth_permission_required", "Faltan permisos BLUETOOTH_CONNECT/BLUETOOTH_SCAN.", null);
                        return;
                    case "ensurePermissions":
                        // Already granted answers true. On API 31 and above, a missing grant parks
                        // the result on the activity and requests both permissions with the
                        // activity's usbPermissionRequestCode. Below API 31 the call answers true
                        // without asking, since these runtime permissions only exist from API 31
                        // on.
                        if (mainActivity2.hasBluetoothConnectPermission() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || mainActivity2.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) {
                            result.success(Boolean.TRUE);
                            return;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            mainActivity2.pendingPermissionResult = result;
                            mainActivity2.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, mainActivity2.usbPermissionRequestCode);
                            return;
                        }
                        result.success(Boolean.TRUE);
                        return;
                    case "listBondedDevices": {
                        // Without the connect permission the call fails. Past this check, the list
                        // starts empty and stays empty when the adapter is null.
                        if (!mainActivity2.hasBluetoothConnectPermission()) {
                            result.error("bluetooth_permission_required", "Falta permiso para dispositivos Bluetooth vinculados.", null);
                            return;
                        }
                        boolean permitted = mainActivity2.hasBluetoothConnectPermission();
                        Object devices = EmptyList.INSTANCE;
                        if (permitted) {
                            BluetoothAdapter defaultAdapter = ((BluetoothManager) mainActivity2.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                            if (defaultAdapter != null) {
                                // A SecurityException from reading bonded devices or their details
                                // is swallowed, and the call still succeeds with the empty list.
                                try {
                                    Collection bondedDevices = defaultAdapter.getBondedDevices();
                                    DeviceNameComparator comparator = new DeviceNameComparator();
                                    List sorted;
                                    // Zero or one device is copied as it is. Larger sets are
                                    // sorted by DeviceNameComparator, so unnamed devices are
                                    // ordered by address.
                                    if (bondedDevices.size() <= 1) {
                                        sorted = CollectionsKt.toList(bondedDevices);
                                    } else {
                                        Object[] array = bondedDevices.toArray(new Object[0]);
                                        if (array.length > 1) {
                                            Arrays.sort(array, comparator);
                                        }
                                        sorted = Arrays.asList(array);
                                    }
                                    ArrayList deviceMaps = new ArrayList(sorted.size());
                                    for (BluetoothDevice device : (List<BluetoothDevice>) sorted) {
                                        Pair[] pairs = new Pair[5];
                                        // A null name is sent as the placeholder "Bluetooth sin
                                        // nombre", even though sorting used the address for such a
                                        // device.
                                        pairs[0] = new Pair("name", device.getName() == null ? "Bluetooth sin nombre" : device.getName());
                                        pairs[1] = new Pair("address", device.getAddress());
                                        pairs[2] = new Pair("bondState", Integer.valueOf(device.getBondState()));
                                        pairs[3] = new Pair("type", Integer.valueOf(device.getType()));
                                        // getUuids can return null, which becomes an empty list so
                                        // the "uuids" key is always a list.
                                        ParcelUuid[] uuids = device.getUuids();
                                        Object uuidList;
                                        if (uuids != null) {
                                            ArrayList uuidStrings = new ArrayList(uuids.length);
                                            for (ParcelUuid uuid : uuids) {
                                                uuidStrings.add(uuid.getUuid().toString());
                                            }
                                            uuidList = uuidStrings;
                                        } else {
                                            uuidList = EmptyList.INSTANCE;
                                        }
                                        pairs[4] = new Pair("uuids", uuidList);
                                        deviceMaps.add(MapsKt.mapOf(pairs));
                                    }
                                    devices = deviceMaps;
                                } catch (SecurityException ignored) {
                                }
                            }
                        }
                        result.success(devices);
                        return;
                    }
                    default:
                        break;
                }
                // Only method names not handled above reach this notImplemented.
                result.notImplemented();
                return;
            }
        }
    }
}

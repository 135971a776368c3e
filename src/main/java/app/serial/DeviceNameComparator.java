/*
 * Orders Bluetooth devices by name, using the address when a device has no name.
 */
package app.serial;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

public final class DeviceNameComparator implements Comparator {
    @Override
    public final int compare(Object other, Object that) {
        String name = ((BluetoothDevice) other).getName();
        if (name == null) {
            name = ((BluetoothDevice) other).getAddress();
        }
        BluetoothDevice thatDevice = (BluetoothDevice) that;
        String thatName = thatDevice.getName();
        if (thatName == null) {
            thatName = thatDevice.getAddress();
        }

        // Reference equality catches two null keys and the same string instance. A null key sorts
        // first, so null against "A" gives -1. Equal but distinct strings reach compareTo and give
        // 0.
        if (name == thatName) {
            return 0;
        }

        if (name != null) {
            if (thatName == null) {
                return 1;
            }
        } else {
            return -1;
        }

        return name.compareTo(thatName);
    }
}

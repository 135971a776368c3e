package app.serial;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

/**
 * Orders Bluetooth devices by name, using the address when the name is null.
 */
public final class DeviceNameComparator implements Comparator {
    @Override
    public final int compare(Object other, Object that) {
        String name = ((BluetoothDevice) other).getName();
        if (name == null) {
            name = ((BluetoothDevice) other).getAddress();
        }
        BluetoothDevice that1 = (BluetoothDevice) that;
        String name2 = that1.getName();
        if (name2 == null) {
            name2 = that1.getAddress();
        }

        // The identity check covers two nulls; otherwise a null key sorts before any non-null one.
        if (name == name2) {
            return 0;
        }

        if (name != null) {
            if (name2 == null) {
                return 1;
            }
        } else {
            return -1;
        }

        return name.compareTo(name2);
    }
}

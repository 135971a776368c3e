// Stand-in for the USB serial driver library, which no registry here serves: finds CDC-ACM
// devices, those with a CDC data interface that has a bulk IN endpoint.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public final class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        ArrayList<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface data = device.getInterface(i);
                if (data.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && UsbSerialPort.bulkIn(data) != null) {
                    drivers.add(new UsbSerialDriver(device, new UsbSerialPort(device, data)));
                    break;
                }
            }
        }
        return drivers;
    }
}

// Stand-in for the USB serial driver library: a CDC-ACM device and its one port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public final class UsbSerialDriver {
    public final UsbDevice device;
    public final List<UsbSerialPort> ports;

    public UsbSerialDriver(UsbDevice device, UsbSerialPort port) {
        this.device = device;
        this.ports = Collections.singletonList(port);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}

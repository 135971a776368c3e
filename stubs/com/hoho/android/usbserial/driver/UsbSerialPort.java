// Stand-in for the USB serial driver library: a CDC-ACM port over Android's USB host API. Line
// settings and DTR/RTS go to the communication interface as class requests; reads take the data
// interface's bulk IN endpoint through a UsbRequest.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class UsbSerialPort {
    public static final int SET_LINE_CODING = 0x20;
    public static final int SET_CONTROL_LINE_STATE = 0x22;
    public static final int CLASS_INTERFACE_OUT = 0x21;

    public final UsbInterface dataInterface;
    public final UsbEndpoint readEndpoint;
    public UsbInterface controlInterface;
    public UsbDeviceConnection connection;
    public UsbRequest readRequest;
    public int baudRate;
    public int dataBits;
    public int stopBits;
    public int parity;
    public boolean dtr;
    public boolean rts;

    public UsbSerialPort(UsbDevice device, UsbInterface dataInterface) {
        this.dataInterface = dataInterface;
        this.readEndpoint = bulkIn(dataInterface);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = device.getInterface(i);
            }
        }
    }

    public static UsbEndpoint bulkIn(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * The library's port refuses a second open with an "Already open" IOException; this stub has
     * no such check and re-claims the interfaces.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        if ((controlInterface != null && !connection.claimInterface(controlInterface, true))
                || !connection.claimInterface(dataInterface, true)) {
            throw new IOException("Could not claim the USB interfaces");
        }
        readRequest = new UsbRequest();
        readRequest.initialize(connection, readEndpoint);
        this.connection = connection;
    }

    /** stopBits 1 or 2; parity 0 none, 1 odd, 2 even. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        classRequest(SET_LINE_CODING, 0, lineCoding);
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public void setDTR(boolean value) throws IOException {
        classRequest(SET_CONTROL_LINE_STATE, (value ? 1 : 0) | (rts ? 2 : 0), null);
        dtr = value;
    }

    public void setRTS(boolean value) throws IOException {
        classRequest(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (value ? 2 : 0), null);
        rts = value;
    }

    public void classRequest(int request, int value, byte[] data) throws IOException {
        int index = controlInterface == null ? 0 : controlInterface.getId();
        int length = data == null ? 0 : data.length;
        if (connection.controlTransfer(CLASS_INTERFACE_OUT, request, value, index, data, length, 5000) < 0) {
            throw new IOException("USB control request " + request + " failed");
        }
    }

    /** Waits for the next transfer, at most one packet, and returns how many bytes came. */
    public int read(byte[] destination) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(destination, 0, Math.min(destination.length, readEndpoint.getMaxPacketSize()));
        if (!readRequest.queue(buffer) || connection.requestWait() != readRequest) {
            throw new IOException("USB read failed");
        }
        return buffer.position();
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        readRequest.close();
        connection.releaseInterface(dataInterface);
        if (controlInterface != null) {
            connection.releaseInterface(controlInterface);
        }
        connection.close();
        connection = null;
    }
}

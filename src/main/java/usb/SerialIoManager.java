package usb;

import app.serial.ReadErrorReporter;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.valvinia.app.MainActivity;

import java.io.IOException;
import java.util.Arrays;

import platformchannel.EventEmitter;

/**
 * Reads an open serial port on its own thread and sends each chunk to Dart on the main thread.
 */
public final class SerialIoManager implements Runnable {
    public final UsbSerialPort port;
    public final MainActivity activity;
    public volatile boolean running;
    public Thread thread;

    public SerialIoManager(UsbSerialPort port, MainActivity mainActivity) {
        this.port = port;
        this.activity = mainActivity;
    }

    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        running = false;
        thread.interrupt();
    }

    @Override
    public final void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int count = port.read(buffer);
                if (count > 0) {
                    byte[] chunk = Arrays.copyOf(buffer, count);
                    activity.runOnUiThread(() -> {
                        EventEmitter sink = activity.usbChannel;
                        if (sink != null) {
                            sink.success(chunk);
                        }
                    });
                }
            }
        } catch (IOException e) {
            // Stopping closes the port under the read: that is no read error.
            if (running) {
                activity.runOnUiThread(new ReadErrorReporter(activity, e, 1));
            }
        }
    }
}

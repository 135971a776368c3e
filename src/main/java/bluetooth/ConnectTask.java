/*
 * Connects a Bluetooth Classic socket for MainActivity and reads from it, both off the main
 * thread. A kind-1 task opens the RFCOMM socket and stores it in activity.bluetoothSocket. It then
 * starts a second task of another kind on a new thread, recorded as activity.readThread, and only
 * after that answers the call. The reading task loops over the socket's input and posts each chunk
 * to the main thread. Answering the result, sending to the event sink and checking readThread all
 * happen inside runOnUiThread.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import app.serial.ReadErrorReporter;

import com.valvinia.app.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import platformchannel.EventEmitter;

import systemchannels.CallResult;

/**
 * Bluetooth work off the main thread: kind 1 connects an RFCOMM socket to the address and answers
 * the call, any other kind reads the connected socket and sends what it reads to Dart.
 */
public final class ConnectTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String address;
    /**
     * Null for the reading task, which never touches it.
     */
    public final CallResult result;

    public ConnectTask(MainActivity mainActivity, String address, CallResult result, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.address = address;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                connect();
                break;
            default:
                read();
                break;
        }
    }

    public void connect() {
        BluetoothSocket socket = null;
        try {
            BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // The socket is declared outside the try so that the catch can close a socket that was
            // created but failed to connect.
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(activity.socketUuid);
            socket.connect();
        } catch (Exception e) {
            // A close error is swallowed so that the original connect error is the one reported.
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
            // An exception with no message gets fixed text; otherwise its own message goes to
            // Dart, so a failure "rechazada" arrives as "rechazada".
            String message = e.getMessage() == null ? "No se pudo conectar al dispositivo Bluetooth." : e.getMessage();
            activity.runOnUiThread(() -> result.error("bluetooth_connect_error", message, null));
            return;
        }
        // The socket is stored before the reader starts because read() takes its input stream from
        // activity.bluetoothSocket, not from this local.
        activity.bluetoothSocket = socket;
        Thread thread = new Thread(new ConnectTask(activity, address, null, 2));
        // readThread is set before start(), so an error on the reader's very first read still
        // matches readThread in the check inside read().
        activity.readThread = thread;
        thread.start();
        activity.runOnUiThread(() -> result.success(null));
    }

    public void read() {
        // One buffer is reused for every read, so each chunk is copied before posting; the next
        // read may overwrite the buffer before the posted code runs.
        byte[] buffer = new byte[1024];
        try {
            InputStream input = activity.bluetoothSocket.getInputStream();
            int count;
            // A return of -1 at end of stream ends the loop quietly. Only an IOException reports
            // an error. Writes such as "ping" and "pong" may arrive as one 8-byte chunk or as two
            // 4-byte chunks.
            while ((count = input.read(buffer)) >= 0) {
                byte[] chunk = Arrays.copyOf(buffer, count);
                activity.runOnUiThread(() -> {
                    // The sink is read when the chunk is delivered, not when it is read; while it
                    // is null (no listener, or after cancel) the chunk is dropped.
                    EventEmitter sink = activity.bluetoothChannel;
                    if (sink != null) {
                        sink.success(chunk);
                    }
                });
            }
        } catch (IOException e) {
            // A disconnect, on the main thread, clears readThread as it stops this read: that is
            // no read error.
            Thread reader = Thread.currentThread();
            activity.runOnUiThread(() -> {
                // Only the reader still registered reports. A reader whose slot was cleared or
                // taken by a newer thread stays silent.
                if (activity.readThread == reader) {
                    new ReadErrorReporter(activity, e, 0).run();
                }
            });
        }
    }
}

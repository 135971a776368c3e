/*
 * Reports a read failure to Dart as a stream error carrying the exception's message. Kind 0 sends
 * bluetooth_read_error on the Bluetooth sink, and any other kind sends serial_read_error on the
 * USB sink. If the matching sink is null, because nobody listens or the stream was cancelled, the
 * error is dropped. Unlike EventSinkHandler, where kind 0 means USB, kind 0 here means Bluetooth.
 */
package app.serial;

import com.valvinia.app.MainActivity;

import platformchannel.EventEmitter;

public final class ReadErrorReporter implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Exception error;

    public ReadErrorReporter(MainActivity mainActivity, Exception e, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.error = e;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                EventEmitter bluetoothChannel = this.activity.bluetoothChannel;
                if (bluetoothChannel != null) {
                    bluetoothChannel.error("bluetooth_read_error", this.error.getMessage());
                    break;
                }
                break;
            default:
                EventEmitter usbChannel = this.activity.usbChannel;
                if (usbChannel != null) {
                    usbChannel.error("serial_read_error", this.error.getMessage());
                    break;
                }
                break;
        }
    }
}

/*
 * Stores or clears the event sink for one of two streams on the activity. Kind 0 targets the USB
 * sink field, and any other kind targets the Bluetooth sink field. setEventSink saves the sink
 * given by the channel, and onCancel sets the same field back to null, so code that sends events
 * must check that field for null first.
 */
package app.serial;

import com.valvinia.app.MainActivity;

import platformchannel.EventEmitter;
import platformchannel.EventStreamHandler;

public final class EventSinkHandler implements EventStreamHandler {
    public final int kind;
    public final MainActivity activity;

    public EventSinkHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onCancel() {
        switch (this.kind) {
            case 0:
                this.activity.usbChannel = null;
                break;
            default:
                this.activity.bluetoothChannel = null;
                break;
        }
    }

    @Override
    public final void setEventSink(EventEmitter sink) {
        switch (this.kind) {
            case 0:
                this.activity.usbChannel = sink;
                break;
            default:
                this.activity.bluetoothChannel = sink;
                break;
        }
    }
}

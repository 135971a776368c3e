/*
 * Ends the USB connect call that is waiting on a permission dialog. The pending result and serial
 * config are taken from MainActivity and cleared first, so one broadcast answers a waiting call at
 * most once.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.serial.SerialConfig;

import com.valvinia.app.MainActivity;

import systemchannels.CallResult;

/**
 * Receives the answer to a USB permission request and ends the connect call that is waiting for
 * it: granted opens the device, denied answers an error.
 */
public final class PermissionReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainActivity activity;

    public PermissionReceiver(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A broadcast with another action leaves the pending call and config as they are.
        if (!activity.usbPermissionAction.equals(intent.getAction())) {
            return;
        }
        CallResult result = activity.pendingUsbResult;
        SerialConfig config = activity.pendingSerialConfig;
        activity.pendingUsbResult = null;
        activity.pendingSerialConfig = null;
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // A grant still counts as a denial when the device or the saved config is missing.
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null && config != null) {
            activity.openUsbDevice(device, config, result);
        } else if (result != null) {
            result.error("permission_denied", "Permiso USB denegado.", null);
        }
    }
}

/*
 * Contract for code that receives a key event along with a callback.
 */
package app.input;

import android.view.KeyEvent;

public interface KeyEventHandler {
    void onKeyEvent(KeyEvent event, KeyEventCallback callback);
}

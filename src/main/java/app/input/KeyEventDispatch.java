/*
 * Holds the state of one key event while it is offered to handlers: the event, a registry whose
 * primary value is the handler array, a handled flag, and an index that starts at that array's
 * length.
 */
package app.input;

import android.view.KeyEvent;

import embedding.FlutterInjector;

public final class KeyEventDispatch {
    public final FlutterInjector registry;
    public int handlerIndex;                     // initialized to handlers.length
    public boolean handled;                  // initialized false
    public final KeyEvent event;

    public KeyEventDispatch(FlutterInjector registry, KeyEvent event) {
        this.registry = registry;
        handlerIndex = ((KeyEventHandler[]) registry.primary).length;
        handled = false;
        this.event = event;
    }
}

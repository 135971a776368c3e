package app.input;

/**
 * The callback that goes with one key event handed to a {@link KeyEventHandler}.
 */
public interface KeyEventCallback {
}

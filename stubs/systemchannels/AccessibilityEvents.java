// Stand-in for the engine's accessibility channel; the engine clears its handler when destroyed.
package systemchannels;

import dart.BinaryMessenger;

public final class AccessibilityEvents {
    public final BinaryMessenger messenger;
    public final boolean restoring;
    public Object handler;

    public AccessibilityEvents(BinaryMessenger messenger, boolean restoring) {
        this.messenger = messenger;
        this.restoring = restoring;
    }
}

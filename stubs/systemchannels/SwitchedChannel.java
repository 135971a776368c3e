// Stand-in for the engine's system channels chosen by kind: 0 key events, any other navigation.
package systemchannels;

import channel.CommandChannel;

import dart.BinaryMessenger;

public final class SwitchedChannel {
    public final int kind;
    public final CommandChannel channel;

    public SwitchedChannel(BinaryMessenger messenger, int kind) {
        this.kind = kind;
        switch (kind) {
            case 0:
                channel = new CommandChannel(messenger, "flutter/keyevent");
                break;
            default:
                channel = new CommandChannel(messenger, "flutter/navigation");
                break;
        }
    }
}

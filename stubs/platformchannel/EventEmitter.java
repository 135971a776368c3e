// Stand-in for the engine's event sink: sends [event], or [code, message, null] for an error, to
// Dart on its channel.
package platformchannel;

import dart.BinaryMessenger;

import java.util.Arrays;
import java.util.Collections;

public final class EventEmitter {
    public final BinaryMessenger messenger;
    public final String channel;

    public EventEmitter(BinaryMessenger messenger, String channel) {
        this.messenger = messenger;
        this.channel = channel;
    }

    public void success(Object event) {
        messenger.send(channel, Collections.singletonList(event));
    }

    public void error(String code, String message) {
        messenger.send(channel, Arrays.asList(code, message, null));
    }
}

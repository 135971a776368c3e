// Stand-in for one of the engine's system channels; the app sends nothing on it.
package systemchannels;

import dart.BinaryMessenger;

public final class LocaleChannel {
    public final BinaryMessenger messenger;

    public LocaleChannel(BinaryMessenger messenger) {
        this.messenger = messenger;
    }
}

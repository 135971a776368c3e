// Stand-in for one of the engine's system channels; the app sends nothing on it.
package systemchannels;

import dart.BinaryMessenger;

public final class SettingsChannel {
    public final BinaryMessenger messenger;

    public SettingsChannel(BinaryMessenger messenger) {
        this.messenger = messenger;
    }
}

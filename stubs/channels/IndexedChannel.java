// Stand-in for one of the engine's system channels, told apart by index; the app sends nothing on it.
package channels;

import dart.BinaryMessenger;

public final class IndexedChannel {
    public final BinaryMessenger messenger;
    public final int index;

    public IndexedChannel(BinaryMessenger messenger, int index) {
        this.messenger = messenger;
        this.index = index;
    }
}

// Stand-in for the engine's deferred components channel: the app has no deferred components.
package embedding;

import dart.BinaryMessenger;

public final class DeferredChannel {
    public final BinaryMessenger messenger;

    public DeferredChannel(BinaryMessenger messenger) {
        this.messenger = messenger;
    }
}

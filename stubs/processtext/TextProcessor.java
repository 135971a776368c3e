// Stand-in for the engine's text processing plugin; the app uses none.
package processtext;

import systemchannels.ChannelCall;

public final class TextProcessor {
    public final ChannelCall packageManagerChannel;

    public TextProcessor(ChannelCall packageManagerChannel) {
        this.packageManagerChannel = packageManagerChannel;
    }
}

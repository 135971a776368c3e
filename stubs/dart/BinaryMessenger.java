// Stand-in for the engine's Dart messenger: routes messages by channel name, as Java objects.
package dart;

import android.content.res.AssetManager;

import channel.CommandChannel;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.HashMap;
import java.util.List;

public final class BinaryMessenger {
    public final FlutterJNI flutterJNI;
    public final AssetManager assets;
    public final long engineId;
    public final BinaryMessenger platformMessageHandler = this;
    public final HashMap<String, CommandChannel> channels = new HashMap<>();

    public BinaryMessenger(FlutterJNI flutterJNI, AssetManager assets, long engineId) {
        this.flutterJNI = flutterJNI;
        this.assets = assets;
        this.engineId = engineId;
    }

    public void executeDartEntrypoint(Entrypoint entrypoint, List args) {
        flutterJNI.runBundleAndSnapshotFromLibrary(entrypoint, args);
    }

    /** A message on a channel with no handler gets an empty reply, as in the engine. */
    public void handleMessageFromDart(String channel, Object message, int replyId) {
        CommandChannel handler = channels.get(channel);
        if (handler == null) {
            reply(replyId, null);
        } else {
            handler.handle(message, replyId);
        }
    }

    public void send(String channel, Object message) {
        flutterJNI.dispatchPlatformMessage(channel, message);
    }

    public void reply(int replyId, Object reply) {
        flutterJNI.invokePlatformMessageResponseCallback(replyId, reply);
    }
}

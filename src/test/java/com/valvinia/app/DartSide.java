package com.valvinia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Pair;

import systemchannels.ChannelCall;

/**
 * Plays the Dart side of MainActivity's channels through the FlutterJNI stand-in.
 */
final class DartSide {
    static int nextReplyId = 1;

    /** Sends a method call from Dart and returns the id its reply comes under. */
    static int send(MainActivity activity, String channel, String method, Object arguments) {
        int replyId = nextReplyId++;
        activity.flutterEngine.flutterJNI.handlePlatformMessage(channel, new ChannelCall(method, arguments), replyId);
        return replyId;
    }

    /** Runs the main looper until the reply comes and returns it. */
    static Object reply(MainActivity activity, int replyId) {
        FlutterJNI jni = activity.flutterEngine.flutterJNI;
        await(() -> jni.replies.containsKey(replyId));
        return jni.replies.get(replyId);
    }

    static Object call(MainActivity activity, String channel, String method, Object arguments) {
        return reply(activity, send(activity, channel, method, arguments));
    }

    /** What was sent to Dart on the channel, in order. */
    static List<Object> messages(MainActivity activity, String channel) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<Object> messages = new ArrayList<>();
        for (Pair message : activity.flutterEngine.flutterJNI.messagesToDart) {
            if (channel.equals(message.getFirst())) {
                messages.add(message.getSecond());
            }
        }
        return messages;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

// Stand-in for the engine's method channel: hands calls from Dart to a method call handler, or
// "listen" and "cancel" to a stream handler, and sends calls to Dart.
package channel;

import dart.BinaryMessenger;

import java.util.Arrays;
import java.util.Collections;

import platformchannel.CallHandler;
import platformchannel.EventEmitter;
import platformchannel.EventStreamHandler;

import systemchannels.CallResult;
import systemchannels.ChannelCall;

public final class CommandChannel {
    public final BinaryMessenger messenger;
    public final String name;
    public CallHandler callHandler;
    public EventStreamHandler streamHandler;

    public CommandChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * A null handler still keeps the channel registered here, unlike Flutter, which removes the
     * channel's handler then.
     */
    public void setMethodCallHandler(CallHandler handler) {
        callHandler = handler;
        messenger.channels.put(name, this);
    }

    public void setStreamHandler(EventStreamHandler handler) {
        streamHandler = handler;
        messenger.channels.put(name, this);
    }

    /** Dart's answers to calls from this side are not modelled: the callback is not called. */
    public void invokeMethod(String method, Object arguments, CallResult callback) {
        messenger.send(name, new ChannelCall(method, arguments));
    }

    public void handle(Object message, int replyId) {
        ChannelCall call = (ChannelCall) message;
        CallResult result = new CallResult() {
            @Override
            public void success(Object value) {
                messenger.reply(replyId, Collections.singletonList(value));
            }

            @Override
            public void error(String code, String errorMessage, Object details) {
                messenger.reply(replyId, Arrays.asList(code, errorMessage, details));
            }

            @Override
            public void notImplemented() {
                messenger.reply(replyId, null);
            }
        };
        if (streamHandler == null) {
            // An exception from the handler propagates here, unlike Flutter, which catches it and
            // replies with an error.
            callHandler.onMethodCall(call, result);
        } else if ("listen".equals(call.method)) {
            streamHandler.setEventSink(new EventEmitter(messenger, name));
            result.success(null);
        } else if ("cancel".equals(call.method)) {
            streamHandler.onCancel();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}

// Stand-in for the engine's event stream handler type: told when Dart listens and cancels.
package platformchannel;

public interface EventStreamHandler {
    void setEventSink(EventEmitter sink);

    void onCancel();
}

// Stand-in for the engine's method call result type.
package systemchannels;

public interface CallResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}

// Stand-in for the engine's Dart entrypoint: a function in a bundle, and its library if named.
package dart;

public final class Entrypoint {
    public final String bundlePath;
    public String library;
    public final String functionName;

    public Entrypoint(String bundlePath, String functionName) {
        this.bundlePath = bundlePath;
        this.functionName = functionName;
    }
}

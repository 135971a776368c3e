// Stand-in for the Kotlin runtime's checks: reading an unset late-initialized property throws.
package intrinsics;

public final class Checks {
    public static void uninitializedProperty(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}

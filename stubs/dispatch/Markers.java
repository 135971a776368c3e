// Stand-in for the Kotlin coroutines library's marker for a reusable slot that is being claimed.
package dispatch;

public final class Markers {
    public static final Object CLAIMED = new Object();
}

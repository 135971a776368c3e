// Stand-in for the Kotlin runtime's continuation type.
package coroutines;

public interface Continuation {
    CoroutineContext getContext();
}

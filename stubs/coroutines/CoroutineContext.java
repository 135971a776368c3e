// Stand-in for the Kotlin runtime's coroutine context: its elements found by key.
package coroutines;

public interface CoroutineContext {
    ContextElement get(Object key);
}

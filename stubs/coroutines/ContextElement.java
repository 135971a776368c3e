// Stand-in for the Kotlin runtime's context element: a context of one element, found by its key.
package coroutines;

public interface ContextElement extends CoroutineContext {
    Object getKey();

    @Override
    default ContextElement get(Object key) {
        return getKey() == key ? this : null;
    }
}

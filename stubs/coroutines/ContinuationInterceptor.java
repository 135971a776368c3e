// Stand-in for the Kotlin runtime's continuation interceptor element and its key.
package coroutines;

public interface ContinuationInterceptor extends ContextElement {
    Object KEY = new Object();

    @Override
    default Object getKey() {
        return KEY;
    }
}

package app.coroutine;

import kotlin.coroutines.Continuation;

/**
 * Base of the app's continuations: keeps the continuation it completes into and gives subclasses
 * a hook for releasing what they intercepted.
 */
public abstract class CoroutineBase implements Continuation {
    public final Continuation completion;

    public CoroutineBase(Continuation completion) {
        this.completion = completion;
    }

    public void releaseIntercepted() {
    }
}

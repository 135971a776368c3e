package app.coroutine;

import coroutines.Continuation;
import coroutines.CoroutineContext;

/**
 * Marks a continuation whose intercepted continuation has been released; it has no context.
 */
public final class CompletedContinuation implements Continuation {
    public static final CompletedContinuation INSTANCE = new CompletedContinuation();

    @Override
    public CoroutineContext getContext() {
        throw new IllegalStateException("This continuation is already complete");
    }
}

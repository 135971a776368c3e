// Stand-in for the Kotlin runtime's dispatched continuation, with its reusable slot.
package dispatch;

import coroutines.Continuation;
import coroutines.CoroutineContext;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class ReusableContinuation implements Continuation {
    public static final AtomicReferenceFieldUpdater<ReusableContinuation, Object> REUSABLE_UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(ReusableContinuation.class, Object.class, "reusable");

    public volatile Object reusable;
    public final Continuation continuation;

    public ReusableContinuation(Continuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public CoroutineContext getContext() {
        return continuation.getContext();
    }
}

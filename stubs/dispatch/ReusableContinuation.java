// Stand-in for the Kotlin coroutines library's dispatched continuation, with its reusable slot.
package dispatch;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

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

    @Override
    public void resumeWith(Object result) {
        // Resumes directly on the calling thread, unlike kotlinx.coroutines, which hands the
        // resumption to the dispatcher.
        continuation.resumeWith(result);
    }
}

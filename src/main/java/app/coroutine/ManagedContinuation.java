package app.coroutine;

import dispatch.Markers;
import dispatch.ReusableContinuation;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import jobs.Dispatcher;
import jobs.PendingContinuation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;

/**
 * Continuation bound to a {@link CoroutineContext coroutine context}. The interceptor found in that
 * context is consulted when the intercepted continuation is released.
 */
public abstract class ManagedContinuation extends CoroutineBase {
    public final CoroutineContext context;

    public ManagedContinuation(Continuation continuation, CoroutineContext context) {
        super(continuation);
        this.context = context;
    }

    /**
     * Constructs a continuation that takes its context from the given continuation, if there is one.
     */
    public ManagedContinuation(Continuation continuation) {
        // A null continuation leaves the context null, so a later getContext call throws.
        this(continuation, continuation != null ? continuation.getContext() : null);
    }

    @Override
    public CoroutineContext getContext() {
        // Throws NullPointerException when this continuation was built without a context.
        return Objects.requireNonNull(context);
    }

    public transient Continuation intercepted;

    /**
     * Releases the intercepted continuation and marks this continuation as released.
     */
    @Override
    public void releaseIntercepted() {
        Continuation current = intercepted;
        // Nothing is released when nothing was intercepted or when the intercepted continuation is
        // this one.
        if (current != null && current != this) {
            // The context must hold an interceptor and it must be a Dispatcher; otherwise
            // requireNonNull or the cast throws.
            CoroutineContext.Element element = getContext().get(ContinuationInterceptor.Key);
            Objects.requireNonNull(element);
            Dispatcher dispatcher = (Dispatcher) element;
            ReusableContinuation reusable = (ReusableContinuation) current;
            AtomicReferenceFieldUpdater updater = ReusableContinuation.REUSABLE_UPDATER;
            // Wait while the reusable slot is claimed by another thread
            while (updater.get(reusable) == Markers.CLAIMED) {}
            // Read again once the slot is no longer claimed; only a PendingContinuation found
            // there is released, and any other value is left in place.
            Object slot = updater.get(reusable);
            PendingContinuation pending;
            if (slot instanceof PendingContinuation) {
                pending = (PendingContinuation) slot;
            } else {
                pending = null;
            }
            if (pending != null) {
                pending.release();
            }
        }
        // Set whether or not anything was pending, which marks this continuation as released.
        this.intercepted = CompletedContinuation.INSTANCE;
    }
}

/*
 * Checks ManagedContinuation.releaseIntercepted and getContext. A ReusableContinuation slot
 * holding a PendingContinuation gets it released. A slot holding Markers.CLAIMED makes the release
 * wait until it changes, and any other value is left alone. In every case tried, intercepted ends
 * as CompletedContinuation.INSTANCE. getContext returns the completion's context.
 */
package com.valvinia.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.coroutine.CompletedContinuation;
import app.coroutine.ManagedContinuation;

import dispatch.Markers;
import dispatch.ReusableContinuation;

import jobs.Dispatcher;
import jobs.PendingContinuation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import org.junit.Test;

public class ManagedContinuationTest {
    final Dispatcher dispatcher = new Dispatcher();
    final Continuation completion = new Continuation() {
        @Override
        public CoroutineContext getContext() {
            // The dispatcher is the completion's context, so getContext can be shown to pass it
            // through unchanged.
            return dispatcher;
        }

        @Override
        public void resumeWith(Object result) {
        }
    };
    final ManagedContinuation continuation = new Continued(completion);
    final ReusableContinuation reusable = new ReusableContinuation(continuation);
    final PendingContinuation pending = new PendingContinuation();

    /**
     * A minimal concrete subclass whose resumeWith does nothing, enough to call
     * releaseIntercepted.
     */
    static final class Continued extends ManagedContinuation {
        Continued(Continuation completion) {
            super(completion);
        }

        @Override
        public void resumeWith(Object result) {
        }
    }

    @Test
    public void releasesThePendingContinuationInTheInterceptedSlot() {
        assertSame(dispatcher, continuation.getContext());
        reusable.reusable = pending;
        continuation.intercepted = reusable;
        continuation.releaseIntercepted();
        assertTrue(pending.released);
        assertSame(CompletedContinuation.INSTANCE, continuation.intercepted);
    }

    @Test
    public void waitsWhileTheSlotIsClaimed() throws InterruptedException {
        reusable.reusable = Markers.CLAIMED;
        continuation.intercepted = reusable;
        Thread releaser = new Thread(continuation::releaseIntercepted);
        releaser.start();
        // The 100 ms pause gives the releaser time to reach the claimed slot; if it is still alive
        // afterwards, it is waiting there.
        Thread.sleep(100);
        assertTrue(releaser.isAlive());
        // Putting a pending continuation in the slot lets the waiting release go on. The join
        // gives it at most ten seconds.
        reusable.reusable = pending;
        releaser.join(10000);
        assertTrue(pending.released);
    }

    @Test
    public void releasesNothingElseButIsMarkedReleased() {
        Object other = new Object();
        reusable.reusable = other;
        // Tries a slot holding an unrelated object, no intercepted continuation at all, and the
        // continuation itself.
        for (Continuation intercepted : new Continuation[] {reusable, null, continuation}) {
            continuation.intercepted = intercepted;
            continuation.releaseIntercepted();
            assertSame(CompletedContinuation.INSTANCE, continuation.intercepted);
        }
        assertSame(other, reusable.reusable);
        // With no completion, getContext throws a NullPointerException.
        assertThrows(NullPointerException.class, () -> new Continued(null).getContext());
    }
}

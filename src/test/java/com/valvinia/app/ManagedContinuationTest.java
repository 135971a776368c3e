package com.valvinia.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.coroutine.CompletedContinuation;
import app.coroutine.ManagedContinuation;

import coroutines.Continuation;

import dispatch.Markers;
import dispatch.ReusableContinuation;

import jobs.Dispatcher;
import jobs.PendingContinuation;

import org.junit.Test;

public class ManagedContinuationTest {
    final Dispatcher dispatcher = new Dispatcher();
    final ManagedContinuation continuation = new ManagedContinuation(() -> dispatcher) {};
    final ReusableContinuation reusable = new ReusableContinuation(continuation);
    final PendingContinuation pending = new PendingContinuation();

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
        Thread.sleep(100);
        assertTrue(releaser.isAlive());
        reusable.reusable = pending;
        releaser.join(10000);
        assertTrue(pending.released);
    }

    @Test
    public void releasesNothingElseButIsMarkedReleased() {
        Object other = new Object();
        reusable.reusable = other;
        for (Continuation intercepted : new Continuation[] {reusable, null, continuation}) {
            continuation.intercepted = intercepted;
            continuation.releaseIntercepted();
            assertSame(CompletedContinuation.INSTANCE, continuation.intercepted);
        }
        assertSame(other, reusable.reusable);
        assertThrows(NullPointerException.class, () -> new ManagedContinuation(null) {}.getContext());
    }
}

// Stand-in for the Kotlin coroutines library's dispatcher: the interceptor element of a context.
package jobs;

import dispatch.ReusableContinuation;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;

public class Dispatcher extends AbstractCoroutineContextElement implements ContinuationInterceptor {
    public Dispatcher() {
        super(ContinuationInterceptor.Key);
    }

    @Override
    public Continuation interceptContinuation(Continuation continuation) {
        return new ReusableContinuation(continuation);
    }

    /**
     * Empty in this stub; kotlinx.coroutines' dispatcher releases the reusable continuation here.
     */
    @Override
    public void releaseInterceptedContinuation(Continuation continuation) {
    }
}

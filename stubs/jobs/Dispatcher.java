// Stand-in for the Kotlin runtime's coroutine dispatcher: an interceptor element.
package jobs;

import coroutines.ContinuationInterceptor;

public class Dispatcher implements ContinuationInterceptor {
}

// Stand-in for the Kotlin coroutines library's cancellable continuation that a reusable slot holds.
package jobs;

public class PendingContinuation {
    public boolean released;

    public void release() {
        released = true;
    }
}

/*
 * Prints three behaviours of the shared callback and helper types: the state level left after
 * out-of-order progress updates, the result a dispatched call puts into a task, and whether the
 * per-thread Random is reused.
 */
package app

import app.bridge.CompositeCallback
import app.dispatch.DispatchRunnable
import app.messaging.BlockingCall
import app.random.RandomProvider
import app.state.ProgressState

import com.google.android.gms.tasks.TaskCompletionSource

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The example: run with `mvn -q test -Dtest=Example`.
@RunWith(RobolectricTestRunner::class)
public class Example {
    @Test
    public fun run() {
        val states = CompositeCallback(0)
        states.setState(ProgressState(1))
        states.setState(ProgressState(3))
        // ServiceSideTest expects lower levels to be ignored, so after 1, 3, 2 the current state
        // is still ProgressState(3).
        states.setState(ProgressState(2))
        println("state level after progress 1, 3, 2: " + states.currentState().level)

        val source = TaskCompletionSource<Any?>()
        // run() is called directly on this thread, and task.result throws unless the task has
        // already completed.
        DispatchRunnable(2, BlockingCall { "done" }, source).run()
        println("task result: " + source.task.result)

        val random = RandomProvider()
        println("same Random on this thread: " + (random.getRandom() === random.getRandom()))
        println("a random number below 100: " + random.getRandom().nextInt(100))
    }
}

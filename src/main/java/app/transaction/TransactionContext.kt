package app.transaction

import com.google.android.gms.tasks.TaskCompletionSource

// A transaction's channel, and the answer its handler gives.
public class TransactionContext(public val channel: Any?) {
    public val answer: TaskCompletionSource<Any?> = TaskCompletionSource()
}

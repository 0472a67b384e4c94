/*
 * Pairs a thread priority with a StrictMode policy; TaskFuture is a plain CompletableResult.
 */
package app.executor

import android.os.StrictMode

import app.futures.CompletableResult

public class ThreadSettings(
    public val priority: Int,
    public val threadPolicy: StrictMode.ThreadPolicy?,
)

public class TaskFuture : CompletableResult()

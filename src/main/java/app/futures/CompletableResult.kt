/*
 * Renames CompletableFuture completion; each call returns true only if that call completed the
 * future.
 */
package app.futures

import java.util.concurrent.CompletableFuture

public open class CompletableResult : CompletableFuture<Any?>() {
    public fun set(value: Any?): Boolean = complete(value)

    public fun setException(e: Throwable): Boolean = completeExceptionally(e)
}

/*
 * Declares a tear-down callback with no arguments or result.
 */
package app.store

public fun interface StateStore {
    public fun tearDown()
}

/*
 * Declares a tear-down callback with a shared static map of instances keyed by string.
 */
package app.sessions

public fun interface SessionRegistry {
    public fun tearDown()

    public companion object {
        public val instances: MutableMap<String, SessionRegistry> = HashMap()
    }
}

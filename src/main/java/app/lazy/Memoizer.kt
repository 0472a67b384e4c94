/*
 * Double-checked lazy value: the volatile field lets reads skip the lock once set, and the recheck
 * inside the lock stops two threads from both running step.
 */
package app.lazy

import app.inject.ValueProvider

// Builds the step's value once, under a lock, and returns that same value after.
public class Memoizer private constructor(private var step: ValueProvider?) : ValueProvider {
    @Volatile
    private var value: Any? = UNSET

    override fun get(): Any? {
        var result = value
        // A private sentinel marks the unset state, so a null result is still cached; if step
        // throws, it is tried again on the next get.
        if (result === UNSET) {
            synchronized(this) {
                result = value
                if (result === UNSET) {
                    result = step!!.get()
                    value = result
                    step = null
                }
            }
        }
        return result
    }

    public companion object {
        private val UNSET = Any()

        @JvmStatic
        public fun wrap(step: ValueProvider): ValueProvider = Memoizer(step)
    }
}

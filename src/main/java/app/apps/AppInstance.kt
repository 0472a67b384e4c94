/*
 * Keeps one AppInstance per path in a map guarded by its own lock; after delete, the next
 * getInstance for that path builds a new object, and a null path throws IllegalArgumentException.
 */
package app.apps

// The live instance for one path, created on first use and dropped by delete().
public class AppInstance private constructor(public val path: String) {
    private var deleted = false

    @Synchronized
    public fun delete() {
        // A second delete on the same object throws IllegalStateException.
        check(!deleted) { "AppInstance $path was deleted" }
        deleted = true
        synchronized(instances) {
            instances.remove(path)
        }
    }

    public companion object {
        private val instances: MutableMap<String, AppInstance> = HashMap()

        @JvmStatic
        public fun getInstance(path: String?): AppInstance {
            val key = requireNotNull(path) { "path is null" }
            synchronized(instances) {
                return instances.getOrPut(key) { AppInstance(key) }
            }
        }
    }
}

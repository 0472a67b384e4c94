/*
 * Keeps install-state listeners in a registry and starts an update flow as an activity launched
 * for a result, with UpdateOptions carrying the update type.
 */
package app.update

import android.app.Activity
import android.content.Intent

import app.bridge.InstallStateListener

public class UpdateManager {
    public val listenerRegistry: Registry = Registry()

    public class Registry {
        public val listeners: MutableList<InstallStateListener> = mutableListOf()

        public fun register(listener: InstallStateListener) {
            // Each call appends, so a listener registered twice is held twice.
            listeners.add(listener)
        }
    }

    public companion object {
        // Starts info's flow on the activity, with the update type as request code.
        @JvmStatic
        public fun startFlow(info: Intent, activity: Activity, options: UpdateOptions) {
            // If no activity handles info, this throws ActivityNotFoundException.
            activity.startActivityForResult(info, options.type)
        }
    }
}

public class UpdateOptions private constructor(public val type: Int) {
    public companion object {
        @JvmStatic
        public fun forType(type: Int): UpdateOptions = UpdateOptions(type)
    }
}

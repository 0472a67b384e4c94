/*
 * Declares the host side of fragment results and view transitions: launch records pair an id with
 * a request code, the store maps that id to a result target, and a transition pairs its view with
 * a completion callback.
 */
package app.fragments

import android.content.Intent
import android.view.View

import java.util.Deque

// Pending launches wait, oldest first, for their results; the store finds their fragments.
public interface FragmentHost {
    public val pendingLaunches: Deque<LaunchRecord>
    public val store: Store

    public fun interface Store {
        public fun findByWho(who: String?): ResultTarget?
    }

    public fun interface ResultTarget {
        public fun onResult(requestCode: Int, resultCode: Int, data: Intent?)
    }
}

public class LaunchRecord(
    public val who: String?,
    public val requestCode: Int,
)

public interface TransitionEffect {
    public val view: View
    public val info: TransitionInfo
}

public fun interface TransitionInfo {
    public fun complete()
}

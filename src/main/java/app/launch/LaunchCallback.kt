/*
 * Declares an intent-sender result callback and a result code paired with its data.
 */
package app.launch

import android.content.Intent

public interface LaunchCallback {
    public fun onIntentSenderResult(result: Any?)
}

public class LaunchResult(
    public val resultCode: Int,
    public val data: Intent?,
)

// Stand-in for the Flutter engine's side of the messaging background service, which is not rebuilt here:
// it keeps the intent and counts the latch down.
package io.flutter.plugins.firebase.messaging

import android.content.Intent

import java.util.concurrent.CountDownLatch

public class FlutterFirebaseMessagingBackgroundService {
    public object u {
        public var intent: Intent? = null

        @JvmStatic
        public fun n(intent: Intent?, latch: CountDownLatch?) {
            this.intent = intent
            latch?.countDown()
        }
    }
}

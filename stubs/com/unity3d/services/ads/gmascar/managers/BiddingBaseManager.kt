// Stand-in for the Unity ads SDK's bidding manager, which is not rebuilt here: a manager keeps the signals it is handed.
package com.unity3d.services.ads.gmascar.managers

import com.unity3d.services.ads.gmascar.models.BiddingSignals

public open class BiddingBaseManager {
    public var signals: BiddingSignals? = null

    public companion object {
        @JvmStatic
        public fun a(manager: BiddingBaseManager?, signals: BiddingSignals?) {
            manager?.signals = signals
        }
    }
}

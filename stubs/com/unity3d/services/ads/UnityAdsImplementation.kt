// Stand-in for the Unity ads SDK's loader, which is not rebuilt here: it keeps what it is handed.
package com.unity3d.services.ads

import com.unity3d.ads.IUnityAdsLoadListener

public object UnityAdsImplementation {
    public var listener: IUnityAdsLoadListener? = null
    public var placement: String? = null

    @JvmStatic
    public fun a(listener: IUnityAdsLoadListener?, placement: String?) {
        this.listener = listener
        this.placement = placement
    }
}

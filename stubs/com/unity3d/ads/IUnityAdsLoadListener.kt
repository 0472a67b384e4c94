// Stand-in for the Unity ads SDK's load listener type, which is not rebuilt here.
package com.unity3d.ads

public interface IUnityAdsLoadListener

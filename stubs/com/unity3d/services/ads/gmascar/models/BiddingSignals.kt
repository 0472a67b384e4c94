// Stand-in for the Unity ads SDK's bidding signals, which are not rebuilt here.
package com.unity3d.services.ads.gmascar.models

public class BiddingSignals

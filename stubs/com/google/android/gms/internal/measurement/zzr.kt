// Stand-in for the measurement SDK's log callback type, which is not rebuilt here.
package com.google.android.gms.internal.measurement

public interface zzr {
    public fun zza(level: Int, message: String?, params: List<Any?>, serialize: Boolean, includeParamsHash: Boolean)
}

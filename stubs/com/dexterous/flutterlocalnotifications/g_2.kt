// Stand-in for the notifications plugin's permission callback type, which is not rebuilt here.
package com.dexterous.flutterlocalnotifications

public interface g_2 {
    public fun j()

    public fun r(value: Boolean)
}

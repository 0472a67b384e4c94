// Stand-in for the Unity ads SDK's store API, which is not rebuilt here: it keeps what it is handed.
package com.unity3d.services.store.core.api

public object Store {
    public var id: Int? = null
    public var message: String? = null

    @JvmStatic
    public fun a(id: Int?, message: String?) {
        this.id = id
        this.message = message
    }
}

/*
 * Declares binding, container-resolving and id-receiving callbacks, all generic or untyped.
 */
package app.di

import app.keys.KeySpec

public interface Binding<T> {
    public fun bind(resolved: Any?, key: KeySpec?): T
}

public interface Container<T> {
    public fun resolve(container: Container<*>?): T
}

public fun interface IdReceiver {
    public fun receive(id: String?)
}

package app.components

import app.inject.ProviderHandler
import app.inject.ValueProvider

// Waits, with its handler, for a provider that may be given once.
public class OptionalValueProvider(public var handler: ProviderHandler?) {
    public var delegate: ValueProvider = EMPTY

    public companion object {
        @JvmField
        public val EMPTY: ValueProvider = ValueProvider { null }
    }
}

// Providers wait in pendingProviders until resolvedValues is set.
public class ProviderSet {
    public var resolvedValues: MutableCollection<Any?>? = null
    public val pendingProviders: MutableList<ValueProvider> = mutableListOf()
}

package app.scribe

import app.inject.ValueProvider

// Holds a value. As a step of the provider graph, it builds a holder of what value provides.
public class ValueHolder(
    public val value: Any?,
    public val kind: Int,
) : ValueProvider {
    override fun get(): Any? = ValueHolder((value as ValueProvider).get(), kind)
}

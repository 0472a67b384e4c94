package app.holders

import app.inject.ValueProvider

// Holds two values. As a step of the provider graph, it builds the pair of what first and second provide.
public class PairHolder(
    public val kind: Int,
    public val first: Any?,
    public val second: Any?,
) : ValueProvider {
    override fun get(): Any? = PairHolder(kind, (first as ValueProvider).get(), (second as ValueProvider).get())
}

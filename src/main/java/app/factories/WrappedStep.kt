package app.factories

import app.inject.ValueProvider

// The provider graph's last step.
public class WrappedStep(
    public val provider: ValueProvider,
    public val kind: Int,
) : ValueProvider {
    override fun get(): Any? = listOf(provider.get())
}

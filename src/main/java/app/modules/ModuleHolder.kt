package app.modules

import app.inject.ValueProvider
import app.measurement.ModuleConfig

// The module shared by the provider graph's steps.
public class ModuleHolder(
    public val config: ModuleConfig,
    public val kind: Int,
) : ValueProvider {
    override fun get(): Any? = config
}

/*
 * Declares one lookup from an algorithm name, possibly null, to an untyped result.
 */
package app.crypto

public interface ProviderPolicy {
    public fun tryProviders(algorithm: String?): Any?
}

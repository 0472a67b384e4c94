/*
 * Declares an untyped value supplier and a handler that receives one.
 */
package app.inject

public fun interface ValueProvider {
    public fun get(): Any?
}

public fun interface ProviderHandler {
    public fun handle(provider: ValueProvider)
}

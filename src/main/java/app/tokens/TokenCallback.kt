/*
 * Declares a callback that receives either an error message or a result string.
 */
package app.tokens

public interface TokenCallback {
    public fun onError(message: String?)

    public fun onResult(result: String?)
}

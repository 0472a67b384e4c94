/*
 * Holds one id string, which may be null.
 */
package app.identity

public class IdHolder(public val id: String?)

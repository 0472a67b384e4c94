/*
 * Declares an empty class with no fields or behavior.
 */
package app.keys

public class KeySpec

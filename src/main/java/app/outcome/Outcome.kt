/*
 * Declares three outcome types; only the failure one carries a value, its message.
 */
package app.outcome

public class CodeOutcome

public class DataOutcome

public class FailureOutcome(public val message: String?)

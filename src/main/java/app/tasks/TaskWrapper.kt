/*
 * Holds one CompletableResult future and nothing else.
 */
package app.tasks

import app.futures.CompletableResult

public class TaskWrapper(public val future: CompletableResult)

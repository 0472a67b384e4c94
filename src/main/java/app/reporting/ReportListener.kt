/*
 * Declares one callback that receives an UpdatePlugin, possibly null.
 */
package app.reporting

import app.bridge.UpdatePlugin

public interface ReportListener {
    public fun handleRequest(incoming: UpdatePlugin?)
}

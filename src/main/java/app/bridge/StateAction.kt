/*
 * Runs as a no-argument function that records the update type and pending result on the plugin,
 * then starts an update flow for that type if the plugin has an update manager. Only kind 0 also
 * registers an InstallStateListener on the manager.
 */
package app.bridge

import app.plugin.ResultHandle
import app.update.UpdateManager
import app.update.UpdateOptions

// Starts an update flow of the given kind and keeps the pending result.
public class StateAction(
    public val owner: UpdatePlugin,
    public val pendingResult: ResultHandle,
    public val kind: Int,
) : () -> Unit {

    /**
     * Kind 0 selects type 0; every other kind selects type 1. Once a manager exists, updateInfo
     * and activityHost must be non-null, or the !! assertions throw.
     */
    override fun invoke() {
        when (kind) {
            0 -> {
                val plugin = owner
                plugin.updateType = 0
                plugin.pendingResult = pendingResult
                if (plugin.updateManager != null) {
                    val info = plugin.updateInfo!!
                    val host = plugin.activityHost!!
                    UpdateManager.startFlow(info, host.getActivity(), UpdateOptions.forType(0))
                }
                val manager = plugin.updateManager
                if (manager != null) {
                    val listener = InstallStateListener(plugin, 1)
                    // Registration happens under the manager's lock so it does not race other
                    // users of its listener registry.
                    synchronized(manager) {
                        manager.listenerRegistry.register(listener)
                    }
                }
            }
            else -> {
                val plugin = owner
                plugin.updateType = 1
                plugin.pendingResult = pendingResult
                if (plugin.updateManager != null) {
                    val info = plugin.updateInfo!!
                    val host = plugin.activityHost!!
                    UpdateManager.startFlow(info, host.getActivity(), UpdateOptions.forType(1))
                }
            }
        }
    }

}

package app.bridge

import android.app.Activity
import android.content.Intent

import app.inject.ValueProvider
import app.modules.ModuleHolder
import app.plugin.ResultHandle
import app.update.UpdateManager

public interface ActivityHost {
    public fun getActivity(): Activity
}

// What StateAction sets up and starts: the update type, the pending result and the flow to start.
public class UpdatePlugin {
    public var updateType: Int = 0
    public var pendingResult: ResultHandle? = null
    public var updateManager: UpdateManager? = null
    public var updateInfo: Intent? = null
    public var activityHost: ActivityHost? = null
}

public class InstallStateListener(
    public val plugin: UpdatePlugin,
    public val kind: Int,
)

// A step of the provider graph: lists what the module provides.
public class ChainLink(
    public val moduleHolder: ModuleHolder,
    public val kind: Int,
) : ValueProvider {
    override fun get(): Any? = listOf(moduleHolder.get())
}

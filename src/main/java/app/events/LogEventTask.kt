/*
 * Logs an event's app id, name and params at info level, once the recorder's logger passes its
 * initialized check.
 */
package app.events

import android.os.Bundle

import app.bridge.CompositeCallback
import app.measurement.EventRecorder
import app.measurement.MeasurementService

public class EventResult

// Logs one event with the service of the callback's recorder.
public class LogEventTask(
    public val callback: CompositeCallback,
    public val appId: String?,
    public val name: String?,
    public val params: Bundle?,
) : Runnable {
    override fun run() {
        val logger = (callback.delegate as EventRecorder).service!!.logger
        // An uninitialized logger throws IllegalStateException here, so nothing is logged.
        MeasurementService.checkInitialized(logger)
        logger.info.logThree("Logging event", appId, name, params)
    }
}

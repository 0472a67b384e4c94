/*
 * Writes measurement logs through android.util.Log: a MeasurementService owns a Logger of
 * LogChannels, each fixed to one tag and level, and callers such as LogEventTask run
 * checkInitialized before writing. CompositeStep is a provider step that gathers three providers'
 * values into a fresh list on every get. The interfaces declare an event logger, a recorder
 * exposing its service and a Handler, and a bridge.
 */
package app.measurement

import android.os.Bundle
import android.os.Handler
import android.util.Log

import app.inject.ValueProvider
import app.modules.ModuleHolder

public interface EventLogger {
    public fun logEvent(appId: String?, name: String?, params: Bundle?)
}

public interface EventRecorder {
    public val service: MeasurementService?

    public fun scheduler(): Handler
}

public interface LogBridge {
    public val service: Any?
}

public open class ModuleConfig

// A step of the provider graph: lists what the pair, the value and the module provide.
public class CompositeStep(
    public val pair: ValueProvider,
    public val value: ValueProvider,
    public val moduleHolder: ModuleHolder,
    public val kind: Int,
) : ValueProvider {
    /**
     * Each get calls all three again, in order: pair, value, then the module's config.
     */
    override fun get(): Any? = listOf(pair.get(), value.get(), moduleHolder.get())
}

public class MeasurementService(public val logger: Logger) {
    // Nine channels under one tag; the primary and service ones add a suffix to it.
    public class Logger(tag: String, public val initialized: Boolean) {
        public val verbose: LogChannel = LogChannel(tag, Log.VERBOSE)
        public val debug: LogChannel = LogChannel(tag, Log.DEBUG)
        public val info: LogChannel = LogChannel(tag, Log.INFO)
        public val plainWarning: LogChannel = LogChannel(tag, Log.WARN)
        /**
         * Example: with tag "M", these channels log under "M.primary" and the service ones under
         * "M.service".
         */
        public val primaryWarning: LogChannel = LogChannel("$tag.primary", Log.WARN)
        public val serviceWarning: LogChannel = LogChannel("$tag.service", Log.WARN)
        public val plainError: LogChannel = LogChannel(tag, Log.ERROR)
        public val primaryError: LogChannel = LogChannel("$tag.primary", Log.ERROR)
        public val serviceError: LogChannel = LogChannel("$tag.service", Log.ERROR)
    }

    public companion object {
        @JvmStatic
        public fun checkInitialized(component: Logger) {
            check(component.initialized) { "Component not initialized" }
        }
    }
}

// Writes a message and its params to android.util.Log at one level.
public class LogChannel(public val tag: String, public val level: Int) {
    /**
     * Takes the param before the message, but write still prints the message first.
     */
    public fun logOne(param: Any?, message: String?): Unit = write(message, param)

    public fun logTwo(message: String?, p1: Any?, p2: Any?): Unit = write(message, p1, p2)

    public fun logThree(message: String?, p1: Any?, p2: Any?, p3: Any?): Unit = write(message, p1, p2, p3)

    public fun log(message: String?): Unit = write(message)

    private fun write(message: String?, vararg params: Any?) {
        // Example: logThree("Logging event", "a1", "buy", null) prints "Logging event, a1, buy,
        // null"; a null message prints as "null".
        Log.println(level, tag, listOf(message, *params).joinToString(", "))
    }
}

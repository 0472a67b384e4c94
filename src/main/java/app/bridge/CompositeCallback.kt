/*
 * Implements many unrelated callback interfaces in one class by storing a single delegate and
 * casting it, in each callback, to the type that callback needs before forwarding to it. Which
 * constructor ran decides the delegate's real type, so only the callbacks matching that type can
 * be used; any other call throws ClassCastException. Some constructors build the delegate
 * themselves: a state stream that starts idle, a SharedPreferences file, a navigation call
 * channel, or a memoized chain of steps. setState and currentState share the stream delegate, and
 * clearAll shares the preferences delegate and the instance lock with the Context constructor.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller

import app.base.BindingAdapter
import app.base.UnexpectedStateError
import app.channel.BinaryHandler
import app.channel.CallChannel
import app.channel.CallHandler
import app.channel.ChannelCall
import app.channel.ChannelResult
import app.channel.JsonCodec
import app.channel.TextCodec
import app.compat.ContextHelper
import app.crypto.ProviderPolicy
import app.di.Binding
import app.di.Container
import app.engine.BinaryReply
import app.engine.EngineMessenger
import app.events.LogEventTask
import app.factories.WrappedStep
import app.fragments.FragmentHost
import app.fragments.LaunchRecord
import app.handlers.MultiHandler
import app.holders.PairHolder
import app.host.HostActivity
import app.keys.KeySpec
import app.launch.LaunchCallback
import app.launch.LaunchResult
import app.lazy.Memoizer
import app.measurement.CompositeStep
import app.measurement.EventLogger
import app.measurement.EventRecorder
import app.measurement.LogBridge
import app.measurement.LogChannel
import app.measurement.MeasurementService
import app.measurement.ModuleConfig
import app.modules.ModuleHolder
import app.profiles.InstallDiagnostics
import app.reporting.ReportListener
import app.scribe.ValueHolder
import app.state.ErrorState
import app.state.FinalState
import app.state.IdleState
import app.state.LoadState
import app.state.ProgressState
import app.streams.MappingCollector
import app.streams.MutableValueStream
import app.streams.StreamFactory
import app.streams.ValueCollector
import app.streams.ValueStream
import app.tokens.TokenCallback
import app.wiring.WiringStep

import com.google.android.gms.internal.measurement.zzr
import com.google.android.gms.tasks.TaskCompletionSource

import java.io.File
import java.io.IOException
import java.io.Serializable
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.Provider
import java.security.Security
import java.util.Objects

public class CompositeCallback : ActivityHost, ProviderPolicy, BinaryHandler, CallHandler, WiringStep,
    ReportListener, LaunchCallback, com.dexterous.flutterlocalnotifications.g_2, zzr, EventLogger,
    ValueStream, TokenCallback, InstallDiagnostics {

    /**
     * Set by every constructor; in the shown code only onMethodCall reads it, where 6 turns the
     * call into a no-op.
     */
    public val kind: Int
    /**
     * The single forwarding target for every callback; it stays null for kind 12 from the Int
     * constructor, so any callback on such an instance fails on the cast.
     */
    public var delegate: Any? = null

    public constructor(delegate: Any?, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * An empty appId stops here: the event is logged as a primary error if the recorder has a
     * service, and dropped otherwise. With an appId, a LogEventTask holding this callback is
     * posted to the recorder's scheduler, so the actual logging runs later on that scheduler, not
     * on the caller's thread.
     */
    public override fun logEvent(
        appId: String?,
        name: String?,
        params: Bundle?,
    ) {
        // TextUtils.isEmpty counts both null and "" as empty.
        val empty = TextUtils.isEmpty(appId)
        val recorder = delegate as EventRecorder
        if (empty) {
            val service = recorder.service
            if (service != null) {
                val logger = service.logger
                MeasurementService.checkInitialized(logger)
                logger.primaryError.logOne(name, "AppId not known when logging event")
            }
            return
        }
        recorder.scheduler().post(LogEventTask(this, appId, name, params))
    }

    /**
     * Pairs results with launches in FIFO order: the oldest pending record is taken, the fragment
     * is found by its who, and the record's request code is passed on with the result code and
     * data. If the queue is empty or the fragment is gone, only a warning is logged and the result
     * is dropped.
     */
    public override fun onIntentSenderResult(result: Any?) {
        val launchResult = result as LaunchResult
        val host = delegate as FragmentHost
        // pollFirst removes the record, so it is consumed even when no fragment is found for it.
        val request = host.pendingLaunches.pollFirst() as LaunchRecord?
        if (request == null) {
            Log.w("FragmentManager", "No IntentSenders were started for " + this)
        } else {
            val store = host.store
            val who = request.who
            val target = store.findByWho(who)
            if (target == null) {
                Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment " + who)
            } else {
                val resultCode = launchResult.resultCode
                target.onResult(request.requestCode, resultCode, launchResult.data)
            }
        }
    }

    /**
     * A code outside the listed constants leaves description as "", which is still logged at debug
     * level, and the code is still handed to the receiver.
     */
    public override fun reportInstallResult(resultCode: Int, data: Serializable?) {
        var description = ""
        when (resultCode) {
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> description = "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> description = "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> description = "RESULT_UNSUPPORTED_ART_VERSION"
            ProfileInstaller.RESULT_NOT_WRITABLE -> description = "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> description = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> description = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_IO_EXCEPTION -> description = "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> description = "RESULT_PARSE_EXCEPTION"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> description = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> description = "RESULT_DELETE_SKIP_FILE_SUCCESS"
        }
        // Only a missing baseline profile, an IO exception and a parse exception log at error level.
        // There the data is cast to Throwable, so it must be one or null.
        if (resultCode != ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND &&
            resultCode != ProfileInstaller.RESULT_IO_EXCEPTION &&
            resultCode != ProfileInstaller.RESULT_PARSE_EXCEPTION
        ) {
            Log.d("ProfileInstaller", description)
        } else {
            Log.e("ProfileInstaller", description, data as Throwable?)
        }
        (delegate as ProfileInstallReceiver).setResultCode(resultCode)
    }

    /**
     * Collects the delegate stream into a MappingCollector built around the given collector, so
     * each value passes through that mapping before reaching it; suspends until the delegate's
     * collect returns.
     */
    public override suspend fun collect(collector: ValueCollector) {
        val mapping = MappingCollector(collector, 2)
        (delegate as ValueStream).collect(mapping)
    }

    /**
     * Only registers incoming as a result listener on the BindingAdapter delegate.
     */
    public override fun handleRequest(
        incoming: UpdatePlugin?,
    ) {
        (delegate as BindingAdapter).addResultListener(incoming)
    }

    public override fun logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Resolves the delegate container against the given container first, then lets the binding
     * build the value from that result and the key; the key may be null, the binding may not.
     */
    public override fun combine(
        container: Container<*>?,
        key: Any?,
        binding: Any?,
    ): Any? {
        val keySpec = key as KeySpec?
        return (binding as Binding<*>).bind((delegate as Container<*>).resolve(container), keySpec)
    }

    /**
     * Throws ClassCastException if the adapter's activity is not a HostActivity.
     */
    public override fun getActivity(): Activity = (delegate as BindingAdapter).activity as HostActivity

    /**
     * Answers the pending channel result with an error whose first argument is null.
     */
    public override fun j() {
        (delegate as ChannelResult).error(
            null,
            "permissionRequestInProgress",
            "Another permission request is already in progress",
        )
    }

    public override fun handleMessage(
        incoming: ByteBuffer?,
        callback: BinaryReply?,
    ) {
        TextCodec.decode(incoming)
    }

    /**
     * Tries the named providers in a fixed order, skipping any not installed, and returns the
     * first object MultiHandler.createFor builds without throwing. If every attempt fails, a
     * GeneralSecurityException is thrown with the first failure as cause; if none of the three is
     * installed, the cause is null.
     */
    public override fun tryProviders(
        algorithm: String?,
    ): Any? {
        val providerNames = arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt")
        val providers = mutableListOf<Provider>()
        for (i in 0..2) {
            val provider = Security.getProvider(providerNames[i])
            if (provider != null) {
                providers.add(provider)
            }
        }
        var thrown: Exception? = null
        for (provider in providers) {
            try {
                return (delegate as MultiHandler).createFor(algorithm, provider)
            } catch (exception: Exception) {
                // Only the first failure is kept; later ones are discarded.
                if (thrown == null) {
                    thrown = exception
                }
            }
        }
        throw GeneralSecurityException("No good Provider found.", thrown)
    }

    /**
     * Holds the instance lock that the Context constructor also takes when reading the
     * preferences; commit writes synchronously and its result is ignored.
     */
    @Synchronized
    public fun clearAll() {
        (delegate as SharedPreferences).edit().clear().commit()
    }

    /**
     * Throws ClassCastException if the stream's value is not a LoadState.
     */
    public fun currentState(): LoadState = (delegate as MutableValueStream).value as LoadState

    /**
     * setException on TaskCompletionSource throws if the task is already complete, so this may be
     * called only once per task.
     */
    public override fun onError(message: String?) {
        (delegate as TaskCompletionSource<*>).setException(Exception(message))
    }

    /**
     * Kind 6 ignores every call. Otherwise the delegate's value must be a PairHolder whose first
     * is an InputMethodManager and second a View; while that value is null the call returns
     * without answering result.
     */
    public override fun onMethodCall(
        call: ChannelCall,
        result: ChannelResult,
    ) {
        when (kind) {
            6 -> return
            else -> {
                val bridge = delegate as ValueHolder
                if ((bridge.value as PairHolder?) != null) {
                    when (call.method) {
                        "Scribe.isFeatureAvailable" -> {
                            try {
                                val handler = bridge.value as PairHolder
                                // Below API 34 this method reports false as a success, while
                                // isStylusHandwritingAvailable reports an error for the same case.
                                val available = if (Build.VERSION.SDK_INT >= 34) {
                                    (handler.first as InputMethodManager).isStylusHandwritingAvailable()
                                } else {
                                    false
                                }
                                result.success(available)
                            } catch (e: IllegalStateException) {
                                result.error(null, "error", e.message)
                            }
                        }
                        "Scribe.startStylusHandwriting" -> {
                            // Starting handwriting needs API 33, one level lower than the
                            // availability check.
                            if (Build.VERSION.SDK_INT < 33) {
                                result.error(
                                    null,
                                    "error",
                                    "Requires API level 33 or higher.",
                                )
                            } else {
                                try {
                                    val handler = bridge.value as PairHolder
                                    (handler.first as InputMethodManager).startStylusHandwriting(handler.second as View)
                                    result.success(null)
                                } catch (e: IllegalStateException) {
                                    result.error(null, "error", e.message)
                                }
                            }
                        }
                        "Scribe.isStylusHandwritingAvailable" -> {
                            if (Build.VERSION.SDK_INT < 34) {
                                result.error(
                                    null,
                                    "error",
                                    "Requires API level 34 or higher.",
                                )
                            } else {
                                try {
                                    val service = (bridge.value as PairHolder).first as InputMethodManager
                                    result.success(service.isStylusHandwritingAvailable())
                                } catch (e: IllegalStateException) {
                                    result.error(null, "error", e.message)
                                }
                            }
                        }
                        else -> result.notImplemented()
                    }
                }
            }
        }
    }

    /**
     * setResult throws if the task was already completed by onError or an earlier result.
     */
    public override fun onResult(result: String?) {
        (delegate as TaskCompletionSource<String?>).setResult(result)
    }

    // Moves to the new state unless the current one is an error or a progress state at an equal or higher level.
    public fun setState(newState: LoadState) {
        // Lock-free update: read the current value, decide the next one, and retry only if another
        // thread changed the value in between.
        var holder: MutableValueStream
        var current: Any?
        var next: LoadState
        do {
            holder = delegate as MutableValueStream
            current = holder.value
            next = current as LoadState
            // IdleState and FinalState are always replaced by newState; any state that is not also
            // Progress or Error makes the update throw UnexpectedStateError.
            if (if (next is FinalState) false else next != IdleState.INSTANCE) {
                if (next !is ProgressState) {
                    if (next !is ErrorState) {
                        throw UnexpectedStateError()
                    }
                    // continue in a do-while jumps to the condition with next still equal to
                    // current, so compareAndSet writes the same value back and normally ends the
                    // loop without a change.
                    continue
                }
                val existing = next.level
                if (newState.level <= existing) {
                    // Example: current progress level 3, new level 2 keeps level 3; new level 5
                    // falls through and replaces it.
                    continue
                }
            }
            next = newState
        } while (!holder.compareAndSet(current, next))
    }

    /**
     * Answers the pending channel result with the boolean as success.
     */
    public override fun r(value: Boolean) {
        (delegate as ChannelResult).success(value)
    }

    /**
     * Chooses a log channel from level and the two flags, then logs message with up to three
     * params. For levels 2 and 5, serialize wins over includeParamsHash.
     */
    public override fun zza(
        level: Int,
        message: String?,
        params: List<Any?>,
        serialize: Boolean,
        includeParamsHash: Boolean,
    ) {
        val channel: LogChannel
        val service = (delegate as LogBridge).service as MeasurementService
        // Example: level 1 maps to verbose, 2 to an error channel, 4 to debug, 5 to a warning
        // channel; level 3, like any other unlisted level, goes to info.
        when (level - 1) {
            0 -> {
                MeasurementService.checkInitialized(service.logger)
                channel = service.logger.verbose
            }
            1 -> {
                if (serialize) {
                    MeasurementService.checkInitialized(service.logger)
                    channel = service.logger.serviceError
                } else if (!includeParamsHash) {
                    MeasurementService.checkInitialized(service.logger)
                    channel = service.logger.plainError
                } else {
                    MeasurementService.checkInitialized(service.logger)
                    channel = service.logger.primaryError
                }
            }
            3 -> {
                MeasurementService.checkInitialized(service.logger)
                channel = service.logger.debug
            }
            4 -> {
                if (serialize) {
                    MeasurementService.checkInitialized(service.logger)
                    channel = service.logger.serviceWarning
                } else if (!includeParamsHash) {
                    MeasurementService.checkInitialized(service.logger)
                    channel = service.logger.plainWarning
                } else {
                    MeasurementService.checkInitialized(service.logger)
                    channel = service.logger.primaryWarning
                }
            }
            else -> {
                MeasurementService.checkInitialized(service.logger)
                channel = service.logger.info
            }
        }
        when (params.size) {
            // logOne takes the parameter before the message, unlike logTwo and logThree.
            1 -> channel.logOne(params.get(0), message)
            2 -> channel.logTwo(message, params.get(0), params.get(1))
            // With no params or more than three, only the message is logged and the params are
            // dropped.
            3 -> channel.logThree(message, params.get(0), params.get(1), params.get(2))
            else -> channel.log(message)
        }
    }

    public constructor(bridge: LogBridge) {
        kind = 16
        // A null bridge throws NullPointerException before the delegate is set.
        Objects.requireNonNull(bridge)
        delegate = bridge
    }

    public constructor(recorder: EventRecorder) {
        kind = 17
        Objects.requireNonNull(recorder)
        delegate = recorder
    }

    /**
     * Builds one ModuleHolder shared by every step, wraps each step in Memoizer.wrap, and chains
     * them so the composite step depends on the pair and value steps; the delegate is the memoized
     * outermost WrappedStep.
     */
    public constructor(config: ModuleConfig) {
        kind = 19
        val moduleHolder = ModuleHolder(config, 21)
        val linkProvider = Memoizer.wrap(ChainLink(moduleHolder, 23))
        val pairProvider = Memoizer.wrap(PairHolder(17, moduleHolder, linkProvider))
        val valueProvider = Memoizer.wrap(ValueHolder(moduleHolder, 20))
        val compositeProvider = Memoizer.wrap(CompositeStep(pairProvider, valueProvider, moduleHolder, 13))
        delegate = Memoizer.wrap(WrappedStep(compositeProvider, 24))
    }

    /**
     * The delegate is the "flutter/navigation" channel using the JSON codec, with a MultiHandler
     * installed as its call handler.
     */
    public constructor(messenger: EngineMessenger) {
        kind = 7
        val handler = MultiHandler(23)
        val channel = CallChannel(messenger, "flutter/navigation", JsonCodec.INSTANCE, null)
        delegate = channel
        channel.setHandler(handler)
    }

    /**
     * Kind 12 leaves delegate null; every other kind gets a state stream starting at IdleState,
     * the delegate that setState and currentState rely on.
     */
    public constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            12 -> {
            }
            else -> delegate = StreamFactory.create(IdleState.INSTANCE)
        }
    }

    /**
     * Android does not back up the no-backup directory, so a missing marker file alongside
     * existing preferences is treated as a restored install and the preferences are cleared. The
     * file is then created so the check fires only once.
     */
    public constructor(context: Context) {
        kind = 1
        val sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        delegate = sharedPreferences
        val noBackupFilesDir = ContextHelper.getNoBackupFilesDir(context)
        val file = File(noBackupFilesDir, "com.google.android.gms.appid-no-backup")
        if (!file.exists()) {
            try {
                // createNewFile returns false if the file appeared meanwhile, and nothing is
                // cleared in that case.
                if (file.createNewFile()) {
                    val empty = synchronized(this) {
                        sharedPreferences.all.isEmpty()
                    }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        clearAll()
                    }
                }
            } catch (exception: IOException) {
                // A failure to create the file leaves the preferences untouched and is logged only
                // when debug logging is enabled.
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + exception.message)
                }
            }
        }
    }

    public companion object {
        // Builds a key of the form "first|T|second|*".
        @JvmStatic
        public fun joinKey(first: String?, second: String?): String {
            // Plain string concatenation turns null inputs into "null"; for example, ("a", "b")
            // gives "a|T|b|*".
            return first + "|T|" + second + "|*"
        }
    }
}

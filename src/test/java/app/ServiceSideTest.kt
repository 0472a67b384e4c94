/*
 * Robolectric tests for the service-side roles of CompositeCallback. They cover event posting
 * through a main-looper Handler, routing zza log calls to a tag and priority, reporting
 * profile-install results on a receiver, clearing stored preferences, trying cipher providers in
 * order, building a module graph once, binding resolved values, moving state forward only,
 * building joined keys and keeping one Random per thread. Most checks read ShadowLog output
 * through logs(), so each expected line fixes both the tag and the priority.
 */
package app

import android.content.BroadcastReceiver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.profileinstaller.ProfileInstallReceiver

import app.bridge.CompositeCallback
import app.di.Binding
import app.di.Container
import app.handlers.MultiHandler
import app.holders.PairHolder
import app.inject.ValueProvider
import app.keys.KeySpec
import app.measurement.EventRecorder
import app.measurement.LogBridge
import app.measurement.MeasurementService
import app.measurement.ModuleConfig
import app.random.RandomProvider
import app.scribe.ValueHolder
import app.state.ErrorState
import app.state.FinalState
import app.state.IdleState
import app.state.LoadState
import app.state.ProgressState

import java.security.GeneralSecurityException
import java.security.Security

import javax.crypto.Cipher

import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
public class ServiceSideTest {
    /**
     * With the second argument false, zza calls through this service throw IllegalStateException,
     * as checked below.
     */
    private val service = MeasurementService(MeasurementService.Logger("FA", true))

    // Each log line as "tag level message".
    private fun logs() = ShadowLog.getLogs().filter { it.tag.startsWith("FA") || it.tag == "ProfileInstaller" }
        .map { "${it.tag} ${it.type} ${it.msg}" }

    private fun recorder(measurement: MeasurementService?) = object : EventRecorder {
        override val service = measurement
        override fun scheduler() = Handler(Looper.getMainLooper())
    }

    @Test
    public fun eventsArePostedOrDroppedWithoutAppId() {
        // The event is only posted, so nothing is logged until the main looper is idled.
        CompositeCallback(recorder(service)).logEvent("app", "open", null)
        assertTrue(logs().isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // An empty app id is reported on FA.primary at once, without another idle. A null service
        // logs nothing at all.
        CompositeCallback(recorder(service)).logEvent("", "lost", Bundle())
        CompositeCallback(recorder(null)).logEvent(null, "unseen", null)
        assertEquals(listOf("FA ${Log.INFO} Logging event, app, open, null", "FA.primary ${Log.ERROR} AppId not known when logging event, lost"), logs())
    }

    @Test
    public fun zzaPicksChannelByLevelAndOverloadByParams() {
        val bridge = CompositeCallback(object : LogBridge { override val service: Any = this@ServiceSideTest.service })
        // Reading the expectations: 1 maps to verbose and 2 to error; the first flag selects
        // FA.service, the second flag alone selects FA.primary, and neither selects FA. Parameters
        // are joined after the message with ", ".
        bridge.zza(1, "v", listOf("p"), false, false)
        bridge.zza(2, "e", listOf(1, 2), true, false)
        bridge.zza(2, "e", listOf(1, 2, 3), false, false)
        bridge.zza(2, "e", emptyList(), false, true)
        // Priority 4 is debug, and the four parameters do not appear in the expected line "FA d
        // d".
        bridge.zza(4, "d", listOf(1, 2, 3, 4), false, false)
        // With both flags true the line goes to FA.service, so the first flag takes precedence.
        bridge.zza(5, "w", emptyList(), true, true)
        bridge.zza(5, "w", emptyList(), false, false)
        bridge.zza(5, "w", emptyList(), false, true)
        // Level 9 is expected to log at info.
        bridge.zza(9, "i", emptyList(), false, false)
        val (v, d, i, w, e) = listOf(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR)
        assertEquals(listOf("FA $v v, p", "FA.service $e e, 1, 2", "FA $e e, 1, 2, 3", "FA.primary $e e", "FA $d d",
            "FA.service $w w", "FA $w w", "FA.primary $w w", "FA $i i"), logs())
        val idle = CompositeCallback(object : LogBridge { override val service = MeasurementService(MeasurementService.Logger("FA", false)) })
        assertTrue(runCatching { idle.zza(3, "i", emptyList(), false, false) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    public fun installResultIsLoggedAndSetOnTheReceiver() {
        val receiver = ProfileInstallReceiver()
        // A pending result is needed, or the receiver cannot take a result code.
        receiver.pendingResult = BroadcastReceiver.PendingResult(0, null, null, 2, true, false, null, 0, 0)
        val diagnostics = CompositeCallback(receiver, 0)
        // Code 1 logs RESULT_INSTALL_SUCCESS at debug and sets resultCode to 1.
        diagnostics.reportInstallResult(1, null)
        assertEquals(1, receiver.resultCode)
        // Code 7 with an exception logs RESULT_IO_EXCEPTION at error with the throwable attached.
        // Code 9 logs an empty debug message, yet it still becomes the result code.
        diagnostics.reportInstallResult(7, java.io.IOException("disk"))
        diagnostics.reportInstallResult(9, null)
        diagnostics.logCompressedProfile()
        val p = "ProfileInstaller"
        assertEquals(listOf("$p ${Log.DEBUG} RESULT_INSTALL_SUCCESS", "$p ${Log.ERROR} RESULT_IO_EXCEPTION", "$p ${Log.DEBUG} ",
            "$p ${Log.DEBUG} DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs())
        assertEquals("disk", ShadowLog.getLogsForTag(p)[1].throwable.message)
        assertEquals(9, receiver.resultCode)
    }

    @Test
    public fun preferencesAreClearedOnlyWhenRestored() {
        val context = RuntimeEnvironment.getApplication()
        val preferences = context.getSharedPreferences("com.google.android.gms.appid", 0)
        preferences.edit().putString("token", "restored").commit()
        // The first construction wipes the value written before it.
        CompositeCallback(context)
        assertTrue(preferences.all.isEmpty())
        preferences.edit().putString("token", "new").commit()
        // A value written after that first construction survives the next one; only clearAll
        // removes it.
        val later = CompositeCallback(context)
        assertEquals("new", preferences.getString("token", null))
        later.clearAll()
        assertTrue(preferences.all.isEmpty())
    }

    @Test
    public fun providersAreTriedInOrder() {
        val policy = CompositeCallback(MultiHandler(0), 0)
        // Providers are tried in order, and under Robolectric Conscrypt is expected to be the
        // first that yields AES/GCM.
        assertEquals("Conscrypt", (policy.tryProviders("AES/GCM/NoPadding") as Cipher).provider.name)
        // When every provider fails, the error says "No good Provider found." and keeps a
        // NoSuchAlgorithmException as its cause.
        val failed = runCatching { policy.tryProviders("None/Such") }.exceptionOrNull() as GeneralSecurityException
        assertEquals("No good Provider found.", failed.message)
        assertTrue(failed.cause is java.security.NoSuchAlgorithmException)
        val conscrypt = Security.getProvider("Conscrypt")
        Security.removeProvider("Conscrypt")
        try {
            // With Conscrypt removed, "AES" fails with no cause. The finally block puts Conscrypt
            // back at position 1 so that later tests see the same provider order.
            assertNull((runCatching { policy.tryProviders("AES") }.exceptionOrNull() as GeneralSecurityException).cause)
        } finally {
            Security.insertProviderAt(conscrypt, 1)
        }
    }

    @Test
    public fun moduleGraphIsBuiltOnce() {
        val config = ModuleConfig()
        val graph = CompositeCallback(config).delegate as ValueProvider
        val built = graph.get() as List<*>
        // get() must return the same list both times, so the graph is built only once.
        assertSame(built, graph.get())
        // Its first entry holds a PairHolder of the config and a list of it, a ValueHolder of the
        // config, and the config itself.
        val (pair, value, module) = built[0] as List<*>
        assertEquals(listOf(config), (pair as PairHolder).second)
        assertSame(config, pair.first)
        assertSame(config, (value as ValueHolder).value)
        assertSame(config, module)
    }

    @Test
    public fun combineBindsWhatTheContainerResolves() {
        val key = KeySpec()
        val container = object : Container<String> { override fun resolve(container: Container<*>?) = "resolved" }
        val binding = object : Binding<List<Any?>> { override fun bind(resolved: Any?, key: KeySpec?) = listOf(resolved, key) }
        // combine hands the container's resolved value and the key to bind and returns what bind
        // gives back.
        assertEquals(listOf("resolved", key), CompositeCallback(container, 0).combine(null, key, binding))
    }

    @Test
    public fun stateMovesOnlyForward() {
        // Kind 12 yields no delegate.
        assertNull(CompositeCallback(12).delegate)
        val states = CompositeCallback(0)
        assertSame(IdleState.INSTANCE, states.currentState())
        val two = ProgressState(2)
        // A second ProgressState(2) and then a ProgressState(1) are both ignored, so the first
        // instance stays current.
        states.setState(two)
        states.setState(ProgressState(2))
        states.setState(ProgressState(1))
        assertSame(two, states.currentState())
        val error = ErrorState()
        states.setState(error)
        // FinalState cannot replace ErrorState, but a fresh callback in FinalState accepts a
        // progress state.
        states.setState(FinalState())
        assertSame(error, states.currentState())
        val final = CompositeCallback(0)
        final.setState(FinalState())
        final.setState(two)
        assertSame(two, final.currentState())
        val odd = CompositeCallback(0)
        odd.setState(object : LoadState(1) {})
        // Moving from this anonymous LoadState subclass throws UnexpectedStateError.
        assertTrue(runCatching { odd.setState(two) }.exceptionOrNull() is app.base.UnexpectedStateError)
        // Collecting a single value from the callback as a flow yields 2 once the state has become
        // two.
        assertEquals(listOf(2), runBlocking { final.take(1).toList() })
    }

    @Test
    public fun keysAndRandoms() {
        // The two parts are joined with "|T|" and end with "|*"; a null first part becomes "null".
        assertEquals("a|T|b|*", CompositeCallback.joinKey("a", "b"))
        assertEquals("null|T|b|*", CompositeCallback.joinKey(null, "b"))
        val provider = RandomProvider()
        val mine = provider.getRandom()
        var other: Any? = null
        // Another thread must get its own Random, while this thread keeps getting the same one.
        Thread { other = provider.getRandom() }.apply { start() }.join()
        assertSame(mine, provider.getRandom())
        assertNotSame(mine, other)
    }
}

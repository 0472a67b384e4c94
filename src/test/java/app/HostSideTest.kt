/*
 * Robolectric tests that drive CompositeCallback through its host-side roles: message-channel
 * handlers, stylus-handwriting calls, permission and token answers, activity binding,
 * intent-sender results and update flows. Every fake appends what it receives to the shared got
 * list, so each assertion checks both the values and the order of the calls. JUnit builds a new
 * instance for each test method, so got and the set-up activity start fresh every time.
 */
package app

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

import app.base.BindingAdapter
import app.bridge.CompositeCallback
import app.bridge.StateAction
import app.bridge.UpdatePlugin
import app.channel.BinaryHandler
import app.channel.ChannelCall
import app.channel.ChannelResult
import app.channel.JsonCodec
import app.engine.BinaryReply
import app.engine.EngineMessenger
import app.fragments.FragmentHost
import app.fragments.LaunchRecord
import app.holders.PairHolder
import app.host.HostActivity
import app.launch.LaunchResult
import app.scribe.ValueHolder
import app.update.UpdateManager

import com.google.android.gms.tasks.TaskCompletionSource

import java.nio.ByteBuffer
import java.util.ArrayDeque

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
public class HostSideTest {
    /**
     * Receives every callback in call order; the assertions compare it as a whole, so a stray
     * extra call fails the test.
     */
    private val got = mutableListOf<Any?>()

    // Records each answer: the value, [details, code, message] or "notImplemented".
    private val answers = object : ChannelResult {
        override fun success(result: Any?) { got.add(result) }
        override fun error(details: Any?, code: String?, message: String?) { got.add(listOf(details, code, message)) }
        override fun notImplemented() { got.add("notImplemented") }
    }

    /**
     * setup() creates, starts and resumes the activity. The binding and handwriting tests share
     * it, and the update test reads the activities it started.
     */
    private val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    private val binding = object : BindingAdapter {
        override val activity: Activity = this@HostSideTest.activity
        // The binding test expects the plugin it handed to handleRequest to arrive here.
        override fun addResultListener(listener: UpdatePlugin?) { got.add(listener) }
    }

    @Test
    public fun navigationChannelAnswersThroughTheMessenger() {
        val handlers = HashMap<String, BinaryHandler?>()
        // Only keeps the handler registered for each channel name; outgoing sends are dropped.
        val messenger = object : EngineMessenger {
            override fun send(channel: String, message: ByteBuffer?, reply: BinaryReply?) {}
            override fun setMessageHandler(channel: String, handler: BinaryHandler?) { handlers[channel] = handler }
        }
        // Constructing the callback must register a handler under "flutter/navigation", or the !!
        // below throws.
        CompositeCallback(messenger)
        val call = JsonCodec.INSTANCE.encodeCall(ChannelCall("routeInformationUpdated", mapOf("location" to "/home")))
        handlers["flutter/navigation"]!!.handleMessage(call, object : BinaryReply {
            // The reply is decoded back into answers, so success(null) becomes the single null in
            // got.
            override fun reply(answer: ByteBuffer?) { JsonCodec.INSTANCE.decodeAnswer(answer!!, answers) }
        })
        assertEquals(listOf(null), got)
    }

    @Test
    public fun scribeCallsAnswerFromTheInputMethodManager() {
        val manager = activity.getSystemService(InputMethodManager::class.java)!!
        val view = View(activity)
        val calls = listOf("Scribe.isFeatureAvailable", "Scribe.isStylusHandwritingAvailable", "Scribe.startStylusHandwriting", "other")
        // Eight calls are made, but only four answers are expected, so one of the two kinds must
        // answer nothing into this result.
        for (kind in listOf(0, 6)) {
            val scribe = CompositeCallback(ValueHolder(PairHolder(0, manager, view), 0), kind)
            calls.forEach { scribe.onMethodCall(ChannelCall(it, null), answers) }
        }
        // Both availability calls answer with the manager's own flag, the start call answers null,
        // and an unknown method gets notImplemented.
        assertEquals(listOf(manager.isStylusHandwritingAvailable, manager.isStylusHandwritingAvailable, null, "notImplemented"), got)
        // The start call must hand the view to the manager exactly once.
        assertEquals(listOf(view), shadowOf(manager).stylusHandwritingViews)
    }

    @Test
    public fun answersAndTokensGoToTheirResult() {
        CompositeCallback(answers, 0).j()
        CompositeCallback(answers, 0).r(true)
        // The reply adds to got, and got holds only the two answers from j and r, so no reply is
        // expected for this message.
        CompositeCallback(null, 0).handleMessage(JsonCodec.INSTANCE.encodeSuccess("text"), object : BinaryReply {
            override fun reply(answer: ByteBuffer?) { got.add(answer) }
        })
        assertEquals(listOf(listOf(null, "permissionRequestInProgress", "Another permission request is already in progress"), true), got)
        val token = TaskCompletionSource<String?>()
        // onResult completes the task with the token, and onError fails it with an exception
        // carrying the given text.
        CompositeCallback(token, 0).onResult("token")
        assertEquals("token", token.task.result)
        val failed = TaskCompletionSource<String?>()
        CompositeCallback(failed, 0).onError("no token")
        assertEquals("no token", failed.task.exception!!.message)
    }

    @Test
    public fun bindingGivesActivityAndTakesListener() {
        val host = CompositeCallback(binding, 0)
        val plugin = UpdatePlugin()
        // handleRequest must pass the plugin to the binding's addResultListener; getActivity must
        // return the binding's activity.
        host.handleRequest(plugin)
        assertSame(activity, host.getActivity())
        assertEquals(listOf(plugin), got)
    }

    @Test
    public fun intentSenderResultsGoOldestFirstToTheirFragment() {
        // Only "f1" resolves to a target; the store returns null for any other key.
        val fragments = mapOf<String?, FragmentHost.ResultTarget>("f1" to FragmentHost.ResultTarget { request, code, data -> got.add(listOf(request, code, data)) })
        val host = object : FragmentHost {
            // The queue is read oldest first: f1 with 5, f1 with 6, then "gone" with 7.
            override val pendingLaunches = ArrayDeque(listOf(LaunchRecord("f1", 5), LaunchRecord("f1", 6), LaunchRecord("gone", 7)))
            override val store = FragmentHost.Store { fragments[it] }
        }
        val callback = CompositeCallback(host, 0)
        val data = Intent("data")
        // Results 0 and 1 reach f1 as (5, 0, data) and (6, 1, data). Result 2 finds no fragment
        // for "gone" and only logs a warning, and result 3 finds the queue empty and logs a second
        // warning.
        repeat(4) { callback.onIntentSenderResult(LaunchResult(it, data)) }
        assertEquals(listOf(listOf(5, 0, data), listOf(6, 1, data)), got)
        val warnings = ShadowLog.getLogsForTag("FragmentManager").filter { it.type == Log.WARN }.map { it.msg }
        assertEquals("Intent Sender result delivered for unknown Fragment gone", warnings[0])
        assertTrue(warnings[1].startsWith("No IntentSenders were started for "))
    }

    @Test
    public fun stateActionStartsTheFlowOfItsType() {
        // One manager is shared by both plugins; after both runs its registry must hold a single
        // listener.
        val manager = UpdateManager()
        val flow = Intent("update")
        for (kind in listOf(0, 1)) {
            val plugin = UpdatePlugin()
            plugin.updateManager = manager
            plugin.updateInfo = flow
            plugin.activityHost = CompositeCallback(binding, 0)
            // invoke must record the kind as updateType, keep answers as pendingResult and start
            // updateInfo for a result, with the kind as the request code.
            StateAction(plugin, answers, kind).invoke()
            assertEquals(kind, plugin.updateType)
            assertSame(answers, plugin.pendingResult)
            val started = shadowOf(activity).nextStartedActivityForResult
            assertSame(flow, started.intent)
            assertEquals(kind, started.requestCode)
        }
        assertEquals(1, manager.listenerRegistry.listeners.size)
        val alone = UpdatePlugin()
        // With no manager or host set, the result is still kept but no activity is started.
        StateAction(alone, answers, 1).invoke()
        assertSame(answers, alone.pendingResult)
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    }
}

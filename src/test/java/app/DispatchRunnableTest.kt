/*
 * Runs DispatchRunnable on the test thread and checks, kind by kind, what reaches the target it is
 * handed. Receivers and listeners get their argument or a holder's content, sources and futures
 * end with a result or the exact thrown exception, providers are set once or queued, and app
 * instances are deleted even when a delete races.
 */
package app

import android.content.Intent
import android.os.Process
import android.os.StrictMode
import android.view.View
import android.widget.FrameLayout

import app.apps.AppInstance
import app.channel.BinaryHandler
import app.channel.CallChannel
import app.channel.ChannelCall
import app.channel.EventStream
import app.channel.JsonCodec
import app.components.OptionalValueProvider
import app.components.ProviderSet
import app.database.CacheRegistry
import app.dispatch.DispatchRunnable
import app.di.IdReceiver
import app.engine.BinaryReply
import app.engine.EngineMessenger
import app.events.EventResult
import app.executor.TaskFuture
import app.executor.ThreadSettings
import app.fragments.TransitionEffect
import app.fragments.TransitionInfo
import app.identity.IdHolder
import app.inject.ProviderHandler
import app.inject.ValueProvider
import app.messaging.BlockingCall
import app.messaging.IntentProcessor
import app.outcome.CodeOutcome
import app.outcome.DataOutcome
import app.outcome.FailureOutcome
import app.pubsub.Event
import app.pubsub.Subscriber
import app.relay.RelayHost
import app.reply.ReplyHandler
import app.reply.ReplyPayload
import app.sessions.SessionRegistry
import app.store.StateStore
import app.tasks.TaskWrapper
import app.track.TrackHost
import app.transaction.TransactionContext

import com.google.android.gms.tasks.TaskCompletionSource
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.services.ads.UnityAdsImplementation
import com.unity3d.services.ads.gmascar.managers.BiddingBaseManager
import com.unity3d.services.ads.gmascar.models.BiddingSignals
import com.unity3d.services.store.core.api.Store

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

import kotlin.jvm.internal.Ref

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric gives working Process, StrictMode and view classes, which the thread and transition
 * tests read back.
 */
@RunWith(RobolectricTestRunner::class)
public class DispatchRunnableTest {
    /**
     * JUnit builds a new test object for each method, so this list starts empty each time.
     */
    private val got = mutableListOf<Any?>()
    /**
     * One exception object lets the failure cases use assertSame, showing the thrown object itself
     * is passed on.
     */
    private val boom = IllegalArgumentException("boom")

    /**
     * Runs on the calling thread, so every effect is in place on return; each case pairs a kind
     * with the target type it expects.
     */
    private fun run(kind: Int, target: Any?, argument: Any?) = DispatchRunnable(kind, target, argument).run()

    private fun source() = TaskCompletionSource<Any?>()

    /**
     * Kinds 3, 7 and 10 get their value inside this Ref; the element, not the Ref, must arrive.
     */
    private fun holder(value: Any?) = Ref.ObjectRef<Any?>().also { it.element = value }

    @Test
    public fun standInsGetWhatTheyAreHanded() {
        run(0, 7, "message")
        assertEquals(7, Store.id)
        assertEquals("message", Store.message)
        val intent = Intent("wake")
        val latch = CountDownLatch(1)
        // Kind 27 must also count the latch down, or its count stays at one.
        run(27, intent, latch)
        assertSame(intent, FlutterFirebaseMessagingBackgroundService.u.intent)
        assertEquals(0, latch.count)
        val listener = object : IUnityAdsLoadListener {}
        run(28, listener, "placement")
        assertSame(listener, UnityAdsImplementation.listener)
        assertEquals("placement", UnityAdsImplementation.placement)
        val manager = BiddingBaseManager()
        val signals = BiddingSignals()
        run(40, manager, signals)
        assertSame(signals, manager.signals)
    }

    @Test
    public fun receiversGetTheirArgument() {
        val intent = Intent("process")
        val event = Event()
        val list = arrayListOf(1, 2)
        run(1, IntentProcessor { got.add(it) }, intent)
        // Kind 15 takes a map entry and calls the subscriber held as its key.
        run(15, mapOf(Subscriber { got.add(it) } to 0).entries.first(), event)
        // Kind 18 passes on the holder's id string, not the IdHolder.
        run(18, IdReceiver { got.add(it) }, IdHolder("id-1"))
        run(25, EventStream { got.add(it) }, list)
        val reply = ReplyHandler { got.add(it) }
        run(3, reply, holder("held"))
        run(5, reply, "plain")
        assertEquals(listOf(intent, event, "id-1", list, "held", "plain"), got)
        // Kind 4 turns an exception into a FailureOutcome carrying its message.
        run(4, reply, boom)
        assertEquals("boom", (got.last() as FailureOutcome).message)
    }

    @Test
    public fun listenersGetPayloadValueCodeAndData() {
        // One listener serves both hosts, so one list records all seven deliveries in order.
        val listener = object : TrackHost.Listener {
            override fun onResult(payload: ReplyPayload?) { got.add(payload) }
            override fun deliver(value: Any?) { got.add(value) }
            override fun deliverCode(outcome: CodeOutcome?) { got.add(outcome) }
            override fun deliverData(outcome: DataOutcome?) { got.add(outcome) }
        }
        val relay = object : RelayHost { override fun listener() = listener }
        val track = object : TrackHost { override fun listener() = listener }
        // These classes keep identity equals, so the list comparison checks that each exact object
        // arrived.
        val expected = listOf(ReplyPayload(), "relayed", CodeOutcome(), ReplyPayload(), "tracked", CodeOutcome(), DataOutcome())
        // Kinds 6 to 8 use onResult, deliver and deliverCode on the relay listener; kinds 9 to 12
        // repeat that and add deliverData.
        run(6, relay, expected[0])
        run(7, relay, holder(expected[1]))
        run(8, relay, expected[2])
        run(9, track, expected[3])
        run(10, track, holder(expected[4]))
        run(11, track, expected[5])
        run(12, track, expected[6])
        assertEquals(expected, got)
    }

    @Test
    public fun blockingCallAndCallableCompleteTheirResult() {
        val ok = source()
        run(2, BlockingCall { "value" }, ok)
        assertEquals("value", ok.task.result)
        val failed = source()
        // A throwing call ends the task with that same exception, unwrapped.
        run(2, BlockingCall { throw boom }, failed)
        assertSame(boom, failed.task.exception)

        val future = TaskFuture()
        run(17, java.util.concurrent.Callable { 42 }, TaskWrapper(future))
        assertEquals(42, future.get())
        val failing = TaskFuture()
        run(17, java.util.concurrent.Callable { throw boom }, TaskWrapper(failing))
        // CompletableFuture.get wraps the failure in ExecutionException, so the original exception
        // is its cause.
        assertSame(boom, runCatching { failing.get() }.exceptionOrNull()!!.cause)
    }

    @Test
    public fun providerIsGivenOnlyOnce() {
        val optional = OptionalValueProvider(ProviderHandler { got.add(it) })
        val provider = ValueProvider { "p" }
        run(13, optional, provider)
        assertSame(provider, optional.delegate)
        assertEquals(listOf(provider), got)
        // A second provider is refused with IllegalStateException; the delegate and the handler's
        // record stay unchanged.
        val second = runCatching { run(13, optional, ValueProvider { "q" }) }.exceptionOrNull()
        assertEquals("provide() can be called only once.", (second as IllegalStateException).message)
        assertSame(provider, optional.delegate)
        assertEquals(1, got.size)
    }

    @Test
    public fun providerSetQueuesUntilResolved() {
        val set = ProviderSet()
        // While resolvedValues is null, kind 14 only queues the provider, so nothing is recorded.
        run(14, set, ValueProvider { got.add("called") })
        assertEquals(1, set.pendingProviders.size)
        assertTrue(got.isEmpty())
        set.resolvedValues = mutableListOf()
        // Once resolvedValues exists, the provider is called at once and its value appended.
        run(14, set, ValueProvider { "late" })
        assertEquals(listOf("late"), set.resolvedValues)
    }

    @Test
    public fun threadSettingsApplyBeforeTheRunnable() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().build()
        // Kind 16 applies the priority and policy to this thread before running the runnable.
        run(16, ThreadSettings(Process.THREAD_PRIORITY_BACKGROUND, policy), Runnable {
            got.add(Process.getThreadPriority(Process.myTid()))
            got.add(StrictMode.getThreadPolicy().toString())
        })
        // Policies are compared through toString, as the one read back need not be the same
        // object.
        assertEquals(listOf(Process.THREAD_PRIORITY_BACKGROUND, policy.toString()), got)
    }

    @Test
    public fun tearDownsCompleteOrFailTheSource() {
        // The registry map is static and outlives this test; this entry makes the clearing on
        // success visible.
        SessionRegistry.instances["a"] = SessionRegistry {}
        val failedSession = source()
        // Kind 19 calls tearDown; a throw fails the source and leaves the map untouched.
        run(19, SessionRegistry { throw boom }, failedSession)
        assertSame(boom, failedSession.task.exception)
        assertEquals(1, SessionRegistry.instances.size)
        val session = source()
        // A tear-down that returns completes the source and empties the map.
        run(19, SessionRegistry { got.add("session") }, session)
        assertTrue(session.task.isSuccessful)
        assertTrue(SessionRegistry.instances.isEmpty())

        val cache = source()
        // Kinds 21 and 24 behave the same way for CacheRegistry and StateStore.
        run(21, CacheRegistry { got.add("cache") }, cache)
        val store = source()
        run(24, StateStore { got.add("store") }, store)
        assertTrue(cache.task.isSuccessful && store.task.isSuccessful)
        assertEquals(listOf("session", "cache", "store"), got)
        val failedCache = source()
        run(21, CacheRegistry { throw boom }, failedCache)
        val failedStore = source()
        run(24, StateStore { throw boom }, failedStore)
        assertSame(boom, failedCache.task.exception)
        assertSame(boom, failedStore.task.exception)
    }

    @Test
    public fun appInstanceIsDeleted() {
        val first = AppInstance.getInstance("path")
        val deleted = source()
        DispatchRunnable("path", deleted).run()
        assertTrue(deleted.task.isSuccessful)
        // The deleted path maps to a new object, since getInstance builds one when none is held.
        assertFalse(first === AppInstance.getInstance("path"))
        val noPath = source()
        // Kind 20 with a null path fails with IllegalArgumentException, the same type
        // requireNotNull in getInstance throws.
        run(20, noPath, null)
        assertTrue(noPath.task.exception is IllegalArgumentException)
    }

    @Test
    public fun deleteThatRacesStillGivesNull() {
        val instance = AppInstance.getInstance("raced")
        val result = source()
        val worker = Thread(DispatchRunnable("raced", result))
        // Holding the instance's monitor, the lock delete takes, keeps the worker waiting while
        // the test deletes.
        synchronized(instance) {
            worker.start()
            // Polls until the worker is blocked on that lock, so the deletion comes first.
            while (worker.state != Thread.State.BLOCKED) Thread.sleep(5)
            // Monitors are reentrant, so the synchronized delete runs while this thread holds the
            // lock.
            instance.delete()
        }
        worker.join()
        assertTrue(result.task.isSuccessful)
        // Losing the race still ends in success with a null result, not an exception.
        assertNull(result.task.result)
    }

    @Test
    public fun transactionCallReachesFarSideAndItsAnswerComesBack() {
        // The messenger decodes the call, records its channel, method and key, and replies at
        // once, so the round trip completes on this thread.
        val messenger = object : EngineMessenger {
            override fun send(channel: String, message: ByteBuffer?, reply: BinaryReply?) {
                val call: ChannelCall = JsonCodec.INSTANCE.decodeCall(message)
                got.add(channel)
                got.add(call.method)
                // Arguments arrive as a JSONObject, because encodeCall wraps the map with
                // JSONObject.wrap.
                got.add((call.arguments as JSONObject).getInt("transactionKey"))
                // Example: the map encodes as [{"value":"new"}], which decodeAnswer reads as a
                // one-element success.
                reply!!.reply(JsonCodec.INSTANCE.encodeSuccess(mapOf("value" to "new")))
            }

            override fun setMessageHandler(channel: String, handler: BinaryHandler?) {}
        }
        val context = TransactionContext(CallChannel(messenger, "plugins.flutter.io/firebase_database", JsonCodec.INSTANCE, null))
        run(22, context, hashMapOf("transactionKey" to 3))
        assertEquals(listOf("plugins.flutter.io/firebase_database", "FirebaseDatabase#callTransactionHandler", 3), got)
        // The answer is a JSONObject, not a Map, as decodeAnswer keeps JSON types.
        assertEquals("new", (context.answer.task.result as JSONObject).getString("value"))
    }

    @Test
    public fun eventResultIsSetOnce() {
        val results = TaskCompletionSource<EventResult?>()
        val first = EventResult()
        run(23, results, first)
        // A second result is ignored without throwing, so the task keeps the first.
        run(23, results, EventResult())
        assertSame(first, results.task.result)
    }

    @Test
    public fun transitionEndsAndInfoCompletes() {
        val container = FrameLayout(RuntimeEnvironment.getApplication())
        val child = View(container.context)
        container.addView(child)
        // Calling startViewTransition before removeView keeps the child's parent set, so a null
        // parent afterwards shows kind 26 ended the transition.
        container.startViewTransition(child)
        container.removeView(child)
        run(26, container, object : TransitionEffect {
            override val view = child
            override val info = TransitionInfo { got.add("completed") }
        })
        assertNull(child.parent)
        assertEquals(listOf("completed"), got)
    }
}

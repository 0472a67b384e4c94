/*
 * Packs many small tasks into one Runnable: run switches on kind and casts target and argument to
 * the types that case expects, so a kind paired with the wrong objects fails at run time with
 * ClassCastException. Several cases turn a blocking call or teardown into a TaskCompletionSource
 * outcome. Others forward replies to listeners, install providers, apply thread settings before
 * running a task, or call library entry points. The secondary constructor always builds kind 20.
 */
package app.dispatch

import android.content.Intent
import android.os.StrictMode
import android.view.ViewGroup

import app.apps.AppInstance
import app.channel.CallChannel
import app.channel.EventStream
import app.components.OptionalValueProvider
import app.components.ProviderSet
import app.database.CacheRegistry
import app.database.TransactionReply
import app.di.IdReceiver
import app.events.EventResult
import app.executor.TaskFuture
import app.executor.ThreadSettings
import app.fragments.TransitionEffect
import app.futures.CompletableResult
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

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

// Runs one of several small tasks, chosen by kind, on the target and argument.
public class DispatchRunnable(
    public val kind: Int,
    public val target: Any?,
    public val argument: Any?,
) : Runnable {

    /**
     * Puts the completion source in target and the path in argument, the reverse of the other
     * completion-source cases.
     */
    public constructor(
        path: String,
        completionSource: TaskCompletionSource<Any?>,
    ) : this(20, completionSource, path)

    /**
     * Under the set's lock, a provider arriving before the resolved list exists is queued;
     * afterwards it is resolved at once with get() and added. Holding the lock keeps a provider
     * from being lost while the list is being created.
     */
    private fun registerProvider() {
        val set = target as ProviderSet
        val provider = argument as ValueProvider
        synchronized(set) {
            if (set.resolvedValues == null) {
                set.pendingProviders.add(provider)
            } else {
                set.resolvedValues!!.add(provider.get())
            }
        }
    }

    override fun run() {
        when (kind) {
            0 -> Store.a(target as Int?, argument as String?)
            1 -> (target as IntentProcessor).process(argument as Intent?)
            2 -> {
                val completionSource = argument as TaskCompletionSource<Any?>
                val call = target as BlockingCall
                try {
                    // Any Exception from execute fails the task instead of escaping run.
                    completionSource.setResult(call.execute())
                } catch (e: Exception) {
                    completionSource.setException(e)
                }
            }
            3 -> {
                val value = (argument as Ref.ObjectRef<*>).element
                (target as ReplyHandler).reply(value)
            }
            4 -> {
                // Only the exception's message is carried in the failure outcome, not the
                // exception itself.
                val failure = FailureOutcome((argument as Exception).message)
                (target as ReplyHandler).reply(failure)
            }
            5 -> (target as ReplyHandler).reply(argument)
            6 -> (target as RelayHost).listener().onResult(argument as ReplyPayload?)
            7 -> (target as RelayHost).listener().deliver((argument as Ref.ObjectRef<*>).element)
            8 -> (target as RelayHost).listener().deliverCode(argument as CodeOutcome?)
            9 -> (target as TrackHost).listener().onResult(argument as ReplyPayload?)
            10 -> (target as TrackHost).listener().deliver((argument as Ref.ObjectRef<*>).element)
            11 -> (target as TrackHost).listener().deliverCode(argument as CodeOutcome?)
            12 -> (target as TrackHost).listener().deliverData(argument as DataOutcome?)
            13 -> {
                val optional = target as OptionalValueProvider
                val provider = argument as ValueProvider
                // provide() is allowed only once: the delegate must still be EMPTY, or this
                // throws. The handler is swapped out and the provider set under the lock, then the
                // handler is called outside it.
                if (optional.delegate !== OptionalValueProvider.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                val handler: ProviderHandler?
                synchronized(optional) {
                    handler = optional.handler
                    optional.handler = null
                    optional.delegate = provider
                }
                // Throws NullPointerException if no handler had been registered.
                handler!!.handle(provider)
            }
            14 -> registerProvider()
            // The target is a map entry whose key is the subscriber.
            15 -> ((target as Map.Entry<*, *>).key as Subscriber).handle(argument as Event?)
            16 -> {
                val settings = target as ThreadSettings
                // The priority and the StrictMode policy stay in effect on the current thread
                // after the runnable finishes.
                android.os.Process.setThreadPriority(settings.priority)
                val policy = settings.threadPolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                (argument as Runnable).run()
            }
            17 -> {
                val callable = target as Callable<*>
                val future: CompletableResult = (argument as TaskWrapper).future as TaskFuture
                try {
                    future.set(callable.call())
                } catch (e: Exception) {
                    future.setException(e)
                }
            }
            18 -> {
                val id = (argument as IdHolder).id
                (target as IdReceiver).receive(id)
            }
            19 -> {
                val completionSource = argument as TaskCompletionSource<Any?>
                val registry = target as SessionRegistry
                try {
                    registry.tearDown()
                    // Instances are cleared only if tearDown succeeded; a throw skips the clearing
                    // and fails the task.
                    SessionRegistry.instances.clear()
                    completionSource.setResult(null)
                } catch (e: Exception) {
                    completionSource.setException(e)
                }
            }
            20 -> {
                val path = argument as String?
                val completionSource = target as TaskCompletionSource<Any?>
                try {
                    val instance = AppInstance.getInstance(path)
                    try {
                        // An IllegalStateException from delete is ignored, and the task still
                        // succeeds.
                        instance.delete()
                    } catch (ignored: IllegalStateException) {
                    }
                    completionSource.setResult(null)
                } catch (e: Exception) {
                    completionSource.setException(e)
                }
            }
            21 -> {
                val completionSource = argument as TaskCompletionSource<Any?>
                val registry = target as CacheRegistry
                try {
                    registry.tearDown()
                    completionSource.setResult(null)
                } catch (e: Exception) {
                    completionSource.setException(e)
                }
            }
            22 -> {
                val context = target as TransactionContext
                val reply = TransactionReply(context, 0)
                val arguments = argument as HashMap<*, *>?
                (context.channel as CallChannel).invoke("FirebaseDatabase#callTransactionHandler", arguments, reply)
            }
            // trySetResult does nothing if the task is already complete, so a second delivery does
            // not throw.
            23 -> (target as TaskCompletionSource<EventResult?>).trySetResult(argument as EventResult?)
            24 -> {
                val completionSource = argument as TaskCompletionSource<Any?>
                val store = target as StateStore
                try {
                    store.tearDown()
                    completionSource.setResult(null)
                } catch (e: Exception) {
                    completionSource.setException(e)
                }
            }
            25 -> (target as EventStream).send(argument as ArrayList<*>?)
            26 -> {
                val container = target as ViewGroup
                val effect = argument as TransitionEffect
                // The view transition ends before the effect's info is completed.
                container.endViewTransition(effect.view)
                effect.info.complete()
            }
            27 -> FlutterFirebaseMessagingBackgroundService.u.n(target as Intent?, argument as CountDownLatch?)
            28 -> UnityAdsImplementation.a(target as IUnityAdsLoadListener?, argument as String?)
            else -> {
                val signals = argument as BiddingSignals?
                BiddingBaseManager.a(target as BiddingBaseManager?, signals)
            }
        }
    }
}

/*
 * Carries method calls as UTF-8 JSON over an EngineMessenger in both directions. setHandler
 * decodes each incoming call for a CallHandler and encodes whatever outcome the handler reports as
 * the reply; invoke encodes an outgoing call and hands the decoded answer to a ChannelResult.
 * JsonCodec fixes the wire format and TextCodec turns bytes back into text.
 */
package app.channel

import app.engine.BinaryReply
import app.engine.EngineMessenger

import org.json.JSONArray
import org.json.JSONObject

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

public interface BinaryHandler {
    public fun handleMessage(incoming: ByteBuffer?, callback: BinaryReply?)
}

public interface CallHandler {
    public fun onMethodCall(call: ChannelCall, result: ChannelResult)
}

public interface ChannelResult {
    public fun success(result: Any?)

    public fun error(details: Any?, code: String?, message: String?)

    public fun notImplemented()
}

public fun interface EventStream {
    public fun send(events: ArrayList<*>?)
}

public class ChannelCall(
    public val method: String?,
    public val arguments: Any?,
)

// A named channel of method calls over the messenger, encoded with codec.
public class CallChannel(
    public val messenger: EngineMessenger,
    public val name: String,
    public val codec: JsonCodec,
    public val taskQueue: Any?,
) {
    public fun setHandler(handler: CallHandler) {
        messenger.setMessageHandler(name, object : BinaryHandler {
            override fun handleMessage(incoming: ByteBuffer?, callback: BinaryReply?) {
                // With a null callback, every outcome is dropped without a reply.
                handler.onMethodCall(codec.decodeCall(incoming), object : ChannelResult {
                    override fun success(result: Any?) {
                        callback?.reply(codec.encodeSuccess(result))
                    }

                    override fun error(details: Any?, code: String?, message: String?) {
                        callback?.reply(codec.encodeError(code, message, details))
                    }

                    override fun notImplemented() {
                        // An empty reply is how notImplemented travels; invoke turns a null answer
                        // back into notImplemented.
                        callback?.reply(null)
                    }
                })
            }
        })
    }

    public fun invoke(method: String, arguments: Any?, reply: ChannelResult) {
        messenger.send(name, codec.encodeCall(ChannelCall(method, arguments)), object : BinaryReply {
            override fun reply(answer: ByteBuffer?) {
                if (answer == null) reply.notImplemented() else codec.decodeAnswer(answer, reply)
            }
        })
    }
}

// Calls as {"method": m, "args": a}; answers as [result] or [code, message, details].
public class JsonCodec private constructor() {
    /**
     * JSONObject.wrap turns maps and collections into JSON types, so a map argument reaches the
     * far side as a JSONObject.
     */
    public fun encodeCall(call: ChannelCall): ByteBuffer =
        encode(JSONObject().put("method", call.method).put("args", JSONObject.wrap(call.arguments)))

    public fun decodeCall(message: ByteBuffer?): ChannelCall {
        val json = JSONObject(TextCodec.decode(message))
        // getString throws JSONException when the method key is missing.
        return ChannelCall(json.getString("method"), unwrap(json.opt("args")))
    }

    public fun encodeSuccess(result: Any?): ByteBuffer = encode(JSONArray().put(JSONObject.wrap(result)))

    public fun encodeError(code: String?, message: String?, details: Any?): ByteBuffer =
        encode(JSONArray().put(JSONObject.wrap(code)).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)))

    public fun decodeAnswer(answer: ByteBuffer, result: ChannelResult) {
        val json = JSONArray(TextCodec.decode(answer))
        // One element means success; any other length is read as code, message, details. Example:
        // ["E1","bad",null] gives error(null, "E1", "bad"), and an empty array gives an error with
        // all parts null.
        if (json.length() == 1) {
            result.success(unwrap(json.opt(0)))
        } else {
            result.error(unwrap(json.opt(2)), unwrap(json.opt(0)) as String?, unwrap(json.opt(1)) as String?)
        }
    }

    private fun encode(json: Any): ByteBuffer = StandardCharsets.UTF_8.encode(json.toString())

    /**
     * Top-level JSON null comes back as Kotlin null; nested values keep their JSON types, such as
     * JSONObject.NULL.
     */
    private fun unwrap(value: Any?): Any? = if (value == JSONObject.NULL) null else value

    public companion object {
        @JvmField
        public val INSTANCE: JsonCodec = JsonCodec()
    }
}

public object TextCodec {
    /**
     * A null buffer gives null; decoding consumes the buffer's remaining bytes, so a buffer reads
     * only once.
     */
    @JvmStatic
    public fun decode(message: ByteBuffer?): String? = message?.let { StandardCharsets.UTF_8.decode(it).toString() }
}

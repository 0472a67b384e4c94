// Stand-in for a holder of the Kotlin runtime's internals, which is not rebuilt here: one field, a.
package kotlin.jvm.internal

public class v_2 {
    @JvmField
    public var a: Any? = null
}

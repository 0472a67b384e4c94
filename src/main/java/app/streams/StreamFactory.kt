/*
 * Shortens untyped Flow type names, builds state flows from an initial value, and maps LoadState
 * values to their levels while collecting.
 */
package app.streams

import app.state.LoadState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

public typealias ValueStream = Flow<Any?>
public typealias ValueCollector = FlowCollector<Any?>
public typealias MutableValueStream = MutableStateFlow<Any?>

public object StreamFactory {
    @JvmStatic
    public fun create(initial: Any?): MutableValueStream = MutableStateFlow(initial)
}

// Hands each state on to collector as its level.
public class MappingCollector(
    public val collector: ValueCollector,
    public val kind: Int,
) : ValueCollector {
    override suspend fun emit(value: Any?) {
        // A value that is not a LoadState throws ClassCastException; an ErrorState emits
        // Int.MAX_VALUE and IdleState emits 0.
        collector.emit((value as LoadState).level)
    }
}

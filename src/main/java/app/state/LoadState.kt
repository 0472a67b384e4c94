package app.state

public abstract class LoadState(public val level: Int)

public class ProgressState(level: Int) : LoadState(level)

// Error and final states take the top level, so that they can follow any progress.
public class ErrorState : LoadState(Int.MAX_VALUE)

public class FinalState : LoadState(Int.MAX_VALUE)

public class IdleState private constructor() : LoadState(0) {
    public companion object {
        @JvmField
        public val INSTANCE: IdleState = IdleState()
    }
}

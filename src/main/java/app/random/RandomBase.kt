/*
 * Declares an abstract Random source; the ThreadLocal builds a new Random on a thread's first get.
 */
package app.random

import java.util.Random

public abstract class RandomBase {
    public abstract fun getRandom(): Random
}

// One Random for each thread.
public class RandomThreadLocal(public val kind: Int) : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}

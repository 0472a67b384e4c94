/*
 * getRandom returns whatever the thread-local holder's get() yields.
 */
package app.random

import java.util.Random

public class RandomProvider : RandomBase() {
    public val randomHolder: RandomThreadLocal = RandomThreadLocal(0)

    public override fun getRandom(): Random = randomHolder.get()

}

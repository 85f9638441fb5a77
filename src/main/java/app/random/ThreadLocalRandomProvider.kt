/*
 * Supplies the calling thread's shared ThreadLocalRandom instead of a new Random.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : RandomProvider() {
    override fun createRandom(): Random = ThreadLocalRandom.current()
}

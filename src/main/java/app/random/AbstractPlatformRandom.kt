/*
 * Backs a platform random with a java.util.Random, and keeps one Random per thread in a
 * thread-local store.
 */
package app.random

import java.util.Random

abstract class AbstractPlatformRandom : PlatformRandom() {
  abstract fun impl(): Random
  override fun nextBits(): Int = impl().nextInt()
}

internal class ImplRandomStorage : ThreadLocal<Random>() {
  override fun initialValue() = Random()
}

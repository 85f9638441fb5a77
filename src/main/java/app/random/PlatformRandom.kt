/*
 * Abstracts a source of random bits; Default forwards each call to Platform, which comes from the
 * platform support instance.
 */
package app.random

import app.platform.PlatformSupport
import java.io.Serializable

abstract class PlatformRandom {
  abstract fun nextBits(): Int

  internal class Serialized : PlatformRandom(), Serializable {
    override fun nextBits(): Int = Platform.nextBits()
  }

  companion object {
    val Default: PlatformRandom = Serialized()
    val Platform: PlatformRandom = PlatformSupport.instance.defaultRandom()
  }
}

/*
 * Shared instance whose defaultRandom returns a new random wrapper on each call.
 */
package app.platform

import app.random.ImplRandom
import app.random.PlatformRandom

class PlatformSupport {
  fun defaultRandom(): PlatformRandom = ImplRandom()

  companion object {
    val instance = PlatformSupport()
  }
}

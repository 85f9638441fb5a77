/*
 * Supplies the platform random by returning the Random held in its own storage.
 */
package app.random

import java.util.Random

internal class ImplRandom : AbstractPlatformRandom() {
  private val implStorage = ImplRandomStorage()
  override fun impl(): Random = implStorage.get()
}

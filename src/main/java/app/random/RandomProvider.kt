/*
 * Base for classes that supply a java.util.Random through createRandom.
 */
package app.random

import java.util.Random

abstract class RandomProvider {
  abstract fun createRandom(): Random
}

/*
 * Plain JUnit tests that call small helpers directly and check their results without an Android
 * runtime.
 */
package app

import app.mediation.StackTraceTrimmer
import app.random.ThreadLocalRandomProvider
import app.support.MiscUtil
import app.util.lambda.ArrayIterator
import collection.SafeIterableMap
import comparisons.NaturalOrderComparator
import comparisons.ReverseOrderComparator
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.disposables.Disposable
import observers.AtomicDisposableObserver
import observers.AtomicSetObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicReference

class LibraryPiecesTest {
    @Test fun supportAndMediation() {
        val trace = Array(8) { StackTraceElement("C", "m$it", "F", it) }
        // Trimming 8 frames to 5 keeps the first three and the last two, so m3 to m5 are dropped.
        assertEquals(listOf("m0", "m1", "m2", "m6", "m7"), StackTraceTrimmer(5).trimStackTrace(trace).map { it.methodName })
        val aac = MiscUtil.parseAudioSpecificConfig(byteArrayOf(0x12, 0x10)) // AAC LC, 44.1 kHz, stereo
        assertEquals(listOf(44100, 2, "mp4a.40.2"), listOf(aac.sampleRateHz, aac.channelCount, aac.codecs))
        assertEquals(3, MiscUtil.checkIndex(3, 5)) // returned for use inline
    }

    @Test fun randomAndLambdas() {
        // The provider must return the current thread's shared instance instead of a new Random.
        assertSame(ThreadLocalRandom.current(), ThreadLocalRandomProvider().createRandom())
        assertEquals(listOf("a", "b"), ArrayIterator(arrayOf("a", "b")).asSequence().toList())
    }

    @Test fun observersReceiveValueAndDispose() {
        var received: String? = null
        val downstream = object : SingleObserver<String> {
            override fun onSubscribe(d: Disposable) {}
            override fun onSuccess(value: String) { received = value }
            override fun onError(e: Throwable) {}
        }
        // The observer is subscribed first, and then the value must reach downstream.
        AtomicSetObserver(AtomicReference(), downstream).apply { onSubscribe(Disposable.empty()); onSuccess("value") }
        assertEquals("value", received)
        val upstream = Disposable.empty()
        // Disposing the observer must dispose the upstream it was subscribed to.
        AtomicDisposableObserver().apply { onSubscribe(upstream); dispose() }
        assertTrue(upstream.isDisposed)
    }

    /**
     * The casts let Int values pass where Comparable<Any?> is expected.
     */
    @Suppress("UNCHECKED_CAST")
    @Test fun safeIterableMapAndComparators() {
        val map = SafeIterableMap<String, Int>().apply { putIfAbsent("a", 1); putIfAbsent("b", 2); putIfAbsent("c", 3) }
        // Removing b while a is being visited must not break the iteration, and b is then skipped,
        // so the keys seen are a and c.
        assertEquals(listOf("a", "c"), map.map { e -> e.key.also { if (it == "a") map.remove("b") } })
        // The === checks identity: each reversed() returns the other singleton.
        assertTrue(ReverseOrderComparator === NaturalOrderComparator.reversed() && NaturalOrderComparator === ReverseOrderComparator.reversed())
        // 1 comes before 2 in natural order and after it in reverse.
        assertTrue(NaturalOrderComparator.compare(1 as Comparable<Any?>, 2 as Comparable<Any?>) < 0 && ReverseOrderComparator.compare(1 as Comparable<Any?>, 2 as Comparable<Any?>) > 0)
    }
}

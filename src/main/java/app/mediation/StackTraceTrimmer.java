package app.mediation;

import app.trace.TrimmingStrategy;

/**
 * A stack trace trimmer that keeps at most `maxDepth` elements, split between the start and the end of the trace.
 */
public class StackTraceTrimmer implements TrimmingStrategy {
  public int maxDepth;

  /**
   * Creates a trimmer that keeps at most `maxDepth` elements of the trace.
   */
  public StackTraceTrimmer(int maxDepth) {
    this.maxDepth = maxDepth;
  }

  @Override
  public StackTraceElement[] trimStackTrace(StackTraceElement[] trace) {
    if(trace.length <= maxDepth) {
      return trace;
    }
    int trimmedSize = maxDepth;
    // An odd budget favours the head. With maxDepth 5, the first 3 and last 2 frames are kept. A
    // negative maxDepth fails on the array allocation.
    int tailCount = trimmedSize/2;
    int headCount = trimmedSize - tailCount;
    StackTraceElement[] trimmedStackTrace = new StackTraceElement[trimmedSize];
    System.arraycopy(trace, 0, trimmedStackTrace, 0, headCount);
    System.arraycopy(
      trace, trace.length - tailCount, trimmedStackTrace, headCount, tailCount);
    return trimmedStackTrace;
  }
}

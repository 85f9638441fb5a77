/*
 * Mutable holder for one period: its ids, window index, duration, placeholder flag and ad playback
 * state, with field-by-field equality. The ad lookups read the group from adPlaybackState, which
 * starts as NONE rather than null.
 */
package app.ads;

import java.util.Objects;

public final class AdPeriod{

  public Object periodId;

  public Object uid;

  public int windowIndex;

  public long durationUs;

  public AdGroupsState adPlaybackState = AdGroupsState.NONE;

  public boolean placeholder;


  /**
   * Takes the count from the group's nextIndexAfter(-1) result rather than from its count field.
   */
  public final int getAdCount(int adGroupIndex) {
    return adPlaybackState.getAdGroup(adGroupIndex).nextIndexAfter(-1);
  }

  public final long getAdDurationUs(int adGroupIndex, int adIndexInAdGroup) {
    AdGroupInfo adGroup = adPlaybackState.getAdGroup(adGroupIndex);
    // A count of -1 selects the unknown-duration result; otherwise the index must lie inside
    // durationsUs or an ArrayIndexOutOfBoundsException follows.
    if (adGroup.count != -1) {
      return adGroup.durationsUs[adIndexInAdGroup];
    }
    // Duration unknown.
    return -9223372036854775807L;
  }

  public final long getAdGroupTimeUs(int adGroupIndex) {
    Objects.requireNonNull(adPlaybackState.getAdGroup(adGroupIndex));
    return 0L;
  }

  public final boolean hasPlayedAdGroup(int adGroupIndex) {
    Objects.requireNonNull(adPlaybackState.getAdGroup(adGroupIndex));
    return false;
  }

  public final long getPositionInWindowUs() {
    Objects.requireNonNull(adPlaybackState);
    return 0L;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    // Needs the exact AdPeriod class; object fields go through ObjectUtil.areEqual, primitives
    // through ==.
    if (other == null || !AdPeriod.class.equals(other.getClass())) {
      return false;
    }

    AdPeriod that = (AdPeriod) other;
    return ObjectUtil.areEqual(periodId, that.periodId)
        && ObjectUtil.areEqual(uid, that.uid)
        && windowIndex == that.windowIndex
        && durationUs == that.durationUs
        && placeholder == that.placeholder
        && ObjectUtil.areEqual(adPlaybackState, that.adPlaybackState);
  }

  @Override
  public final int hashCode() {
    int result = 7;
    result = 31 * result + (periodId == null ? 0 : periodId.hashCode());
    result = 31 * result + (uid == null ? 0 : uid.hashCode());
    result = 31 * result + windowIndex;
    // Folds the 64-bit duration into an int by XORing its high and low 32 bits.
    result = 31 * result + (int) (durationUs ^ (durationUs >>> 32));
    result = 31 * result;
    result = 31 * result + (placeholder ? 1 : 0);
    // Calls hashCode on adPlaybackState directly, so the field must not be set to null.
    result = 31 * result + adPlaybackState.hashCode();
    return result;
  }
}

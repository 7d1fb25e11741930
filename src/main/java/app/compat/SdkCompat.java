/*
 * Picks the Runner for the running platform: createRunner returns a ModernRunner when the SDK
 * level is 34 or higher, or when the level cannot be read, and otherwise defers to PlatformBase.
 * The level is read once, by reflection, when the nested holder class is first initialized, so any
 * failure to find the Android field yields null.
 */
package app.compat;

import modern.ModernRunner;
import platform.PlatformBase;
import runner.Runner;

public class SdkCompat extends PlatformBase {
  /** An unknown SDK level counts as new enough. */
  private final boolean isAtLeast(int level) {
    Integer sdkInt = SdkInt.sdkInt;
    return sdkInt == null || sdkInt >= level;
  }

  @Override public Runner createRunner() {
    return isAtLeast(34) ? new ModernRunner() : super.createRunner();
  }

  /** Reads Build.VERSION.SDK_INT by reflection; null when unavailable or not positive. */
  private static final class SdkInt {
    public static final SdkInt instance = new SdkInt();
    public static final Integer sdkInt;
    static {
      Integer sdkIntCandidate;
      try {
        Class<?> versionClass = Class.forName("android.os.Build$VERSION");
        Object sdkIntValue = versionClass.getField("SDK_INT").get(null);
        sdkIntCandidate = sdkIntValue instanceof Integer ? (Integer) sdkIntValue : null;
      } catch (Throwable t) {
        sdkIntCandidate = null;
      }
      // Zero or negative readings are treated the same as a missing value.
      sdkInt = sdkIntCandidate != null && sdkIntCandidate > 0 ? sdkIntCandidate : null;
    }
  }
}

/*
 * Holds build-specific startup work; init receives the application and does nothing with it.
 */
package io.zalderel.droid.beacon.base;

import android.app.Application;

public class BuildTypeDependentInitializer {

  public static void init(final Application application) {
      // no-op
  }
}

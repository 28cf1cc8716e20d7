/*
 * Adapter for Animator.AnimatorListener with empty start, cancel and repeat callbacks, so
 * subclasses implement only onAnimationEnd.
 */
package io.zalderel.droid.beacon.ui.view;

import android.animation.Animator;

public abstract class AnimatorEndListener implements Animator.AnimatorListener {

  @Override
  public void onAnimationStart(Animator animation) {

  }

  @Override
  public abstract void onAnimationEnd(Animator animation);

  @Override
  public void onAnimationCancel(Animator animation) {

  }

  @Override
  public void onAnimationRepeat(Animator animation) {

  }
}

/*
 * Stand-in for the LoadingDots view of the com.eyalbira.loadingdots library, which no registry
 * here serves. Written from the app's use (BaseActivity, layout include_progress): a view built
 * from XML whose startAnimation()/stopAnimation() start and stop three dots jumping in turn.
 */
package com.eyalbira.loadingdots;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class LoadingDots extends View {
    private static final int DOTS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, DOTS);
    /** Which dot is jumping and how far through its jump (dot + fraction); -1 when still. */
    private float phase = -1f;

    public LoadingDots(Context context) {
        this(context, null);
    }

    public LoadingDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        paint.setColor(a.getColor(0, Color.GRAY));
        a.recycle();
        animator.setDuration(900);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void startAnimation() {
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void stopAnimation() {
        animator.cancel();
        phase = -1f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) DOTS;
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(step, height) / 4f;
        float baseline = getPaddingTop() + height / 2f + radius / 2f;
        for (int i = 0; i < DOTS; i++) {
            // The dot whose turn it is rises by up to one radius and falls back.
            float lift = phase >= i && phase < i + 1 ? (float) Math.sin((phase - i) * Math.PI) * radius : 0f;
            canvas.drawCircle(getPaddingLeft() + step * (i + 0.5f), baseline - lift, radius, paint);
        }
    }
}

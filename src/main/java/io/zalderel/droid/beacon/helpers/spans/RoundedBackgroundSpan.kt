/*
 * Draws a run of text on a filled rounded rectangle in place of the normal text drawing. getSize
 * gives layout the width it needs, and draw paints the rectangle and then the text. Both use
 * measureText, which pads the text by one corner radius on each side, so the space reserved in
 * layout matches the box drawn.
 */
package io.zalderel.droid.beacon.helpers.spans

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan

import androidx.core.content.res.ResourcesCompat

/**
 * Since android doesn't support rounded corners for its background spans
 * We implement a [RoundedBackgroundSpan].
 */
class RoundedBackgroundSpan(
    val backgroundColor: Int,
    val textColor: Int,
    val cornerRadiusPx: Float
) : ReplacementSpan() {

    /**
     * Turns a color resource id and a dimension resource id into pixel values, then passes them to
     * the primary constructor.
     */
    constructor(
        resources: Resources,
        backgroundColor: Int,
        textColor: Int,
        cornerRadius: Int
    ) : this(
        ResourcesCompat.getColor(resources, backgroundColor, null),
        ResourcesCompat.getColor(resources, textColor, null),
        resources.getDimension(cornerRadius)
    )

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val fontMetrics: Paint.FontMetrics = paint.fontMetrics
        // The box height runs from the font's top to its bottom plus leading, measured down from
        // the line top. For example, top -20, bottom 5 and leading 2 give 27.
        val textHeight: Float = fontMetrics.bottom - fontMetrics.top + fontMetrics.leading
        val rect =
            RectF(x, top.toFloat(), x + measureText(paint, text, start, end), top + textHeight)
        // The shared paint is recolored for the box first, so the text drawn next lands on top of
        // it.
        paint.color = backgroundColor
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint)
        paint.color = textColor
        // The text starts one corner radius right of x, so it sits inside the left padding; y is
        // the baseline.
        canvas.drawText(text, start, end, x + cornerRadiusPx, y.toFloat(), paint)
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // Rounds the padded width to whole pixels and leaves fm untouched. For example, 40.3 px of
        // text with radius 4 gives 48.3, reported as 48.
        return Math.round(measureText(paint, text, start, end))
    }

    /**
     * Width is the text width plus twice the corner radius.
     */
    private fun measureText(paint: Paint, text: CharSequence, start: Int, end: Int) =
        paint.measureText(text, start, end) + cornerRadiusPx.times(2)
}

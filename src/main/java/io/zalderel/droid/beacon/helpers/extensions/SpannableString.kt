/*
 * Builder helpers that wrap the text builderAction appends in one span. Each helper records the
 * builder's length, runs the action, then spans exactly the appended range, so calls can nest.
 */
package io.zalderel.droid.beacon.helpers.extensions

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import io.zalderel.droid.beacon.helpers.spans.CustomTypefaceSpan
import io.zalderel.droid.beacon.helpers.spans.RoundedBackgroundSpan

fun SpannableStringBuilder.customTypeface(typeface: Typeface,
                                           builderAction: SpannableStringBuilder.() -> Unit): SpannableStringBuilder {
    val span = CustomTypefaceSpan("", typeface)
    val from = length
    builderAction(this)
    // If the builder holds 5 chars and the action appends 3, the span covers 5 to 8.
    // INCLUSIVE_EXCLUSIVE lets text inserted at the start join the span, but text appended at the
    // end does not.
    setSpan(span, from, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}

fun SpannableStringBuilder.roundedBackground(
        bgColor: Int, textColor: Int, cornerRadius: Float,
        builderAction: SpannableStringBuilder.() -> Unit
): SpannableStringBuilder {
    val span = RoundedBackgroundSpan(bgColor, textColor, cornerRadius)
    val from = length
    builderAction(this)
    setSpan(span, from, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}

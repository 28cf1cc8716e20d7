/*
 * A URL link span that keeps URLSpan's normal link drawing but turns the underline off.
 */
package io.zalderel.droid.beacon.helpers.spans;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class URLSpanNoUnderline extends URLSpan {
    public URLSpanNoUnderline(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The parent call runs first, so the link styling is applied before the underline is
        // cleared.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}

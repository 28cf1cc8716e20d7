/*
 * A text view used as a status banner: setAlertOn shows it with a label and background colour
 * looked up by one of four type constants and attaches a click listener, and setAlertOff hides it
 * and clears the text and listener. Both lookups use fixed, unmodifiable maps that the static
 * blocks build once when the class loads.
 */
package io.zalderel.droid.beacon.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import io.zalderel.droid.beacon.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AlertBar extends AppCompatTextView {
  public static final int CIR = 0;
  public static final int ALERT = 1;
  public static final int CONNECT = 2;
  public static final int GPS = 3;

  private static final Map<Integer, Integer> colorByType;

  static {
    Map<Integer, Integer> map = new HashMap<>();
    map.put(CIR, R.color.green);
    map.put(ALERT, R.color.red);
    map.put(CONNECT, R.color.grey);
    map.put(GPS, R.color.grey);
    colorByType = Collections.unmodifiableMap(map);
  }

  private static final Map<Integer, Integer> labelByType;

  static {
    Map<Integer, Integer> map = new HashMap<>();
    map.put(CIR, R.string.alert_toast_cir);
    map.put(ALERT, R.string.alert_toast_alert);
    map.put(CONNECT, R.string.alert_toast_connect);
    map.put(GPS, R.string.alert_toast_location);
    labelByType = Collections.unmodifiableMap(map);
  }

  public AlertBar(Context context) {
    super(context);
  }

  public AlertBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AlertBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * type must be one of the four constants; any other value makes the label lookup return null,
   * and unboxing that null for setText(int) throws a NullPointerException.
   */
  public void setAlertOn(int type, OnClickListener listener) {
    setVisibility(View.VISIBLE);
    setText(labelByType.get(type));
    setBackgroundResource(colorByType.get(type));
    setOnClickListener(listener);
  }

  /**
   * GONE rather than INVISIBLE frees the bar's layout space; the background resource is left as
   * the last setAlertOn set it.
   */
  public void setAlertOff() {
    setVisibility(View.GONE);
    setText(null);
    setOnClickListener(null);
  }
}

/*
 * Collects static helpers used across the app: the Gson instance for cloud data, text and HTML
 * handling, phone-number parsing and formatting, network, battery and location state, geographic
 * distance, and plain-text summaries of the device and settings. Most methods stand alone, but
 * getLinkForSharing relies on matchLink, fromHtmlWithoutUnderlines chains fromHtml and
 * removeUnderlines, and getApplicationSettings reads flags through SharedPreferenceUtils. Helpers
 * that need platform services query the given Context on every call and keep no state.
 */
package io.zalderel.droid.beacon.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.data.cloud.adapter.MapObjectDeserializer;
import io.zalderel.droid.beacon.data.cloud.adapter.ReportableDeserializer;
import io.zalderel.droid.beacon.entities.MapObject;
import io.zalderel.droid.beacon.entities.Report;
import io.zalderel.droid.beacon.entities.Reportable;
import io.zalderel.droid.beacon.entities.UserLocation;
import io.zalderel.droid.beacon.helpers.spans.URLSpanNoUnderline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils 
{
	public static final double METERS_TO_MILES_CONVERSION_RATE = 1609.344d;

	/**
	 * Builds a new Gson on each call that reads and writes only fields marked with the Expose
	 * annotation and decodes MapObject and Reportable through the registered deserializers.
	 */
	public static Gson gson() {
	    return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Double.class, (JsonSerializer<Double>) (src, typeOfSrc, context) -> {
                    // BigDecimal.valueOf takes the double's canonical string form; a NaN or
                    // infinite Double makes it throw NumberFormatException.
                    BigDecimal value = BigDecimal.valueOf(src);
                    return new JsonPrimitive(value);
                })
                .registerTypeAdapter(MapObject.class, new MapObjectDeserializer())
                .registerTypeAdapter(Reportable.class, new ReportableDeserializer())
                .create();
	}
	
	public static long getEpochTimestamp() {
		// Whole seconds since the epoch; integer division drops the milliseconds.
		return System.currentTimeMillis() / 1000l;
	}	

	public static String readRawTextFile(Context ctx, int resId) {
		InputStream inputStream = ctx.getResources().openRawResource(resId);
		InputStreamReader in = new InputStreamReader(inputStream);
		BufferedReader buf = new BufferedReader(in);
		String line;
		StringBuilder text = new StringBuilder();
		try (buf) {
			// Every line, including the last, gets a newline appended, so non-empty output always
			// ends with one; a read error returns null instead of partial text.
			while ((line = buf.readLine()) != null)
				text.append(line).append('\n');
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}

	public static String meters2Miles(double meters) {
		// Rounds to the nearest whole mile: 4000 m / 1609.344 = 2.49 gives "2", and 1000 m gives
		// "1".
		return String.format("%d", (int)Math.round(meters / Utils.METERS_TO_MILES_CONVERSION_RATE));
	}

	public static String getNameInitials(String fullName) {
        String initials = "";
        if (fullName != null) {
            // Splits on single spaces after trimming and uses only the first and last tokens, so
            // "Mary Ann Smith" gives "MS" and empty middle tokens from doubled spaces are ignored.
            final String[] nameTokens = fullName.trim().split(" ");
            if (nameTokens.length > 1) {
                final char firstNameInitial = nameTokens[0].charAt(0);
                final char lastNameInitial = nameTokens[nameTokens.length-1].charAt(0);
                initials = String.valueOf(new char[] { firstNameInitial, lastNameInitial });
            } else if (nameTokens.length == 1 && !nameTokens[0].isEmpty()) {
                initials = String.valueOf(nameTokens[0].charAt(0));
            }
        }
		return initials;
	}

	public static String formatPhoneNumber(String phone) {
		Locale locale = Locale.getDefault();
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String phoneNumber = "";
		try {
			// The default locale's country is the region for numbers without a leading plus; a
			// parse error prints the stack trace and returns "".
			PhoneNumber phoneNum = phoneUtil.parse(phone, locale.getCountry());
			phoneNumber = phoneUtil.format(phoneNum, PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		return phoneNumber;
	}

	public static int getBatteryLevel(Context context) {
		// Registering a null receiver just returns the last sticky battery broadcast without
		// subscribing to later ones.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level == -1 || scale == -1)
			return -1;
		// Scales level against scale to a truncated percentage: level 45 with scale 50 gives 90.
		return (int) (((float) level / (float)scale) * 100.0f);
	}

	public static boolean isWiFiConnected(Context context) {
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = null;

		// From Lollipop on, all networks are scanned and the last Wi-Fi one found is kept, so with
		// several Wi-Fi networks only that last one's state decides; older versions ask for the
		// Wi-Fi network directly.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			Network[] networks = cm.getAllNetworks();
			NetworkInfo networkInfo; 
			for (Network network : networks) {
				networkInfo = cm.getNetworkInfo(network);
				if (networkInfo != null && networkInfo.getType() ==ConnectivityManager.TYPE_WIFI) {						
					info = networkInfo;
				}
			}
		} else {
			info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}		

		if (info != null && info.isConnected()) {
			isConnected = true;
		}
		return isConnected;
	}
	
	//check if data is connected
		@SuppressWarnings("deprecation")
		public static boolean isConnected(Context context){
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Counts an active network of any type that is connected or still connecting.
			NetworkInfo apNetworkInfo = cm.getActiveNetworkInfo();
			if (apNetworkInfo != null && apNetworkInfo.isConnectedOrConnecting())
				return true;
			
			return false;
		}

	public static boolean isLocationEnable(Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static Matcher matchLink(String url) {
		Pattern URL_MATCH = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        return URL_MATCH.matcher(url);
	}
	
	/**
	 * Calculate the distance between two lat/lon points with the Haversine
	 * formula.
	 * 
	 * @return Meters of distance
	 */
	public static double distance(double startLat, double endLat,
			double startLng, double endLng) {

		// Mean Earth radius in meters. Parameters take both latitudes first, then both longitudes;
		// one degree of latitude apart at equal longitude gives about 111,195 m.
		double earthRadius = 6371000;

		Double dLat = Math.toRadians(endLat - startLat);
		Double dLng = Math.toRadians(endLng - startLng);

		Double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(startLat))
				* Math.cos(Math.toRadians(endLat)) * Math.sin(dLng / 2)
				* Math.sin(dLng / 2);

		Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return Math.sqrt(Math.pow(earthRadius * c, 2));
	}

	public static boolean isEmpty(String str) {
		// Whitespace-only strings count as empty, unlike TextUtils.isEmpty.
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNullIsland(final Location location) {
		// True when both coordinates lie strictly within one degree of 0, 0: (0.5, -0.3) is true
		// and (1.0, 0.2) is false; null is false.
		return location != null && (Math.abs(location.getLatitude()) < 1) && (Math.abs(location.getLongitude()) < 1);
	}

	public static boolean isNullIsland(final UserLocation userLocation, final String account) {
		// Same test on the position stored for the given account; false when the UserLocation or
		// that account's location is null.
		return userLocation != null &&
				userLocation.getLocation(account) != null &&
				userLocation != null &&
				(Math.abs(userLocation.getLocation(account).getLatitude()) < 1) &&
				(Math.abs(userLocation.getLocation(account).getLongitude()) < 1);
	}

	public static boolean isValidNumber(String phone, String isoCountry) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		boolean valid = false;
		try {
			// Any parse failure is swallowed and reported as invalid.
			valid = phoneUtil.isValidNumber(phoneUtil.parse(phone, isoCountry));
		} catch (NumberParseException e) {

		}
		return valid;
	}

	public static boolean isEmailValid(String email) {
	      return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isPhoneValid(String phone) {
	      return Patterns.PHONE.matcher(phone).matches();
	}

	public static String null2Empty(Object obj) {
		if (obj == null) {
			return "";
		} else {
			return obj.toString();
		}
	}

	public static String removeReturns(String value) {
		// Each run of tabs, newlines or carriage returns becomes one space, so "a\r\n\tb" gives "a
		// b"; value must not be null, because replaceAll runs first.
		final String parsed = value.replaceAll("[\\t\\n\\r]+"," ");
		return null2Empty(parsed);
	}

	public static boolean isForeground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
			// Only the process named after the package counts, and only at foreground importance;
			// lower levels, such as visible, return false.
			if (processInfo.processName.equals(context.getPackageName()) &&
					processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	public static String getCountryNameCode(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getSimCountryIso();
	}

	public static String getCountryCode() {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Locale locale = Locale.getDefault();
		// Region comes from the default locale; "FR" gives "+33", and libphonenumber's 0 for an
		// unknown region gives "+0".
		int code = phoneUtil.getCountryCodeForRegion(locale.getCountry());
		return "+" + code;
	}

	public static String getValidE164PhoneNumber(final String phone) {
		String validPhone;
		// Numbers the platform already treats as global are returned unchanged; others are parsed
		// with the locale's country and rewritten in E.164 form, and if parsing fails the input
		// comes back unchanged, unlike formatPhoneNumber, which returns "".
		if (!PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
		    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		    Locale locale = Locale.getDefault();
		    validPhone = phone;
		    try {
		        PhoneNumber phoneNumber = phoneUtil.parse(phone, locale.getCountry());
		        validPhone = phoneUtil.format(phoneNumber, PhoneNumberFormat.E164);
		    } catch(NumberParseException ignored) {}
		} else {
			validPhone = phone;
		}
		return validPhone;
	}

	public static String formatDate(double timestamp, final String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		// The timestamp is in seconds and may be fractional: 1.5 becomes 1500 ms before the cast
		// drops any remainder.
		return sdf.format(new Date((long)(timestamp * 1000)));
	}

	public static Spanned fromHtml(final String html) {
        final String cleaned = Utils.null2Empty(html);
		// API 24 and later take an explicit mode flag; legacy mode matches the older
		// single-argument call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			return Html.fromHtml(cleaned, Html.FROM_HTML_MODE_LEGACY);
		}else{
			return Html.fromHtml(cleaned);
		}
	}

	public static Spanned fromHtmlWithoutUnderlines(String html) {
		// The fromHtml result is copied into a new mutable Spannable so that its spans can be
		// replaced.
		return removeUnderlines(Spannable.Factory.getInstance().newSpannable(Utils.fromHtml(html)));
	}

	public static Spannable removeUnderlines(Spannable text) {
	    URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);

	    for(URLSpan span:spans) {
	        int start = text.getSpanStart(span);
	        int end = text.getSpanEnd(span);
	        // Each URLSpan is removed and replaced by a URLSpanNoUnderline with the same URL over
	        // the same range; the text passed in is changed in place and returned.
	        text.removeSpan(span);
	        span = new URLSpanNoUnderline(span.getURL());
	        text.setSpan(span, start, end, 0);
	    }
	    return text;
	}

	
	public static String getLinkForSharing(final Report report){
		
		if(report.getLinks() != null && !report.getLinks().isEmpty()){
			Report.Link link = report.getLinks().get(0); 
			if(link != null && !TextUtils.isEmpty(link.getUrl())){
				return link.getUrl();
			}
		}
		
		final Matcher matcher = Utils.matchLink(report.getDescription());
		
		if (matcher.find()){
			// An explicit first link with a non-empty URL has already won. Starting at group 1
			// skips the non-word character the pattern may match before the link, and apostrophes
			// are stripped because the pattern's tail allows them.
			return report.getDescription().substring(matcher.start(1), matcher.end()).replace("'", "");
		}
		
		// No link was found, so the result is an empty string, never null.
		return "";
	}

	public static boolean sendSMS(final String phone, final String smsBody) {
		boolean smsSent;

		try {
			SmsManager smsManager = SmsManager.getDefault();
			// No sent or delivery intents are passed, so true only means the call returned without
			// throwing, not that the message was delivered; any exception gives false.
			smsManager.sendTextMessage(phone, null, smsBody, null, null);
			smsSent = true;
		} catch (Exception sendException) {
			smsSent = false;
		}

		return smsSent;
	}

	public static String getMapSnapshotLink(final int width, final int height, final double lat, final double lng, final String apiKey) {
		// Builds a static map image request at zoom 14 with one marker at lat, lng; %7C is the
		// URL-encoded pipe between the marker style and its position.
		return "https://maps.googleapis.com/maps/api/staticmap?&zoom=14&size=" + width + "x" + height + "&maptype=roadmap&markers=color:orange%7C" + lat + "," + lng + "&key=" + apiKey;
	}

	public static String getDeviceInfo() {
		return "MODEL: " + android.os.Build.MODEL + "\n"+
				"ID: " + android.os.Build.ID + "\n"+
				"Manufacture: " + android.os.Build.MANUFACTURER + "\n"+
				"Brand: " + android.os.Build.BRAND + "\n"+
				"Type: " + android.os.Build.TYPE + "\n"+
				"User: " + android.os.Build.USER + "\n"+
				"BASE: " + android.os.Build.VERSION_CODES.BASE + "\n"+
				"INCREMENTAL: " + android.os.Build.VERSION.INCREMENTAL + "\n"+
				"BOARD: " + android.os.Build.BOARD + "\n"+
				"BRAND: " + android.os.Build.BRAND + "\n"+
				"HOST: " + android.os.Build.HOST + "\n"+
				"FINGERPRINT: "+android.os.Build.FINGERPRINT + "\n" +
				"OS version: " + android.os.Build.VERSION.RELEASE + "("+ Build.VERSION.SDK_INT+")";
	}

	public static String getAppVersion(final Context context){
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			final int version = packageInfo.versionCode;
			final String name = packageInfo.versionName;
			// The app_version format receives the version name first and the version code as a
			// string second; a missing package returns null.
			return context.getString(R.string.app_version, name, String.valueOf(version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int getAttrColor(final Context context, int attr){
		// Resolves attr against the context's theme, giving 0 if it has no color value; the
		// TypedArray is recycled so it returns to the shared pool.
		final TypedArray ta = context.obtainStyledAttributes(new TypedValue().data,
                new int[]{attr});
		final int color = ta.getColor(0, 0);
		ta.recycle();
		return color;
	}

	public static String getApplicationSettings(final Context context){
		final boolean gpsEnabled = SharedPreferenceUtils.getEnableReporting(context);
		// This setting reports reporting and high precision both on, not the raw high-precision
		// flag.
		final boolean highPrecisionLocationEnabled = SharedPreferenceUtils.sendLocationUpdatesAsFrequentAsPossible(context);
		final boolean proximityFeedEnabled = SharedPreferenceUtils.getProximityFeed(context);
		final boolean quickAccessEnable = SharedPreferenceUtils.isNotificationWidgetEnabled(context);
		final boolean isGhosted = SharedPreferenceUtils.isGhosted(context);
		final StringBuffer sb = new StringBuffer();
		sb.append("Proximity Feed: " + (proximityFeedEnabled ? "Yes" : "No")
				+"\r\n"+"Location Reporting: " + (gpsEnabled ? "Yes" : "No")
				+"\r\n"+"Location Ghosting: " + (isGhosted ? "Yes" : "No")
				+"\r\n"+"High Precision Location Tracking: " + (highPrecisionLocationEnabled ? "Yes" : "No")
				+"\r\n"+"Quick Access: " + (quickAccessEnable ? "Yes" : "No")
				+"\r\n");
		return sb.toString();
	}

	public static String null2String(final String str) {
		// Returns the same reference when non-null, and an empty string for null.
		String out = str;
		if (out == null) {
			out = "";
		}
		return out;
	}


}

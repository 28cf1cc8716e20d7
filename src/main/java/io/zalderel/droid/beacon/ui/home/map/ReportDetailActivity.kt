/*
 * Shows one report, facility or plain HTML message: a map snapshot, an HTML description in a
 * WebView, and labelled date, category, severity, label and coordinate rows. The launch helpers
 * put a content-type ordinal and a payload in the Intent, and initData either renders the parceled
 * object or loads a report by id through MapViewModel. Once data arrives, setData stores the
 * reportable, which rebuilds the options menu so sharing becomes available. Links tapped in the
 * description open in a Custom Tab after their query values are re-encoded, and the map snapshot
 * sends its coordinates to HomeActivity.
 */
package io.zalderel.droid.beacon.ui.home.map

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextUtils
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat

import butterknife.ButterKnife

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.model.LatLng

import io.zalderel.droid.beacon.R
import io.zalderel.droid.beacon.base.BaseActivity
import io.zalderel.droid.beacon.base.Constants
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.base.util.Utils
import io.zalderel.droid.beacon.entities.Facility
import io.zalderel.droid.beacon.entities.ILocation
import io.zalderel.droid.beacon.entities.Message
import io.zalderel.droid.beacon.entities.Report
import io.zalderel.droid.beacon.entities.Reportable
import io.zalderel.droid.beacon.helpers.extensions.customTypeface
import io.zalderel.droid.beacon.helpers.extensions.roundedBackground
import io.zalderel.droid.beacon.ui.home.HomeActivity
import io.zalderel.droid.beacon.ui.share.ShareActivity
import io.zalderel.droid.beacon.viewmodel.MapViewModel

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.DateFormat

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

class ReportDetailActivity : BaseActivity() {

    /**
     * Comes from the intent or from the loaded reportable, and is passed to ShareActivity; it
     * stays null for message content.
     */
    private var reportId: String? = null

    /**
     * Assigning it rebuilds the options menu, so the share item shows only once data has been set.
     */
    private var reportable: Reportable<out ILocation>? = null
        set(value) {
            field = value
            this.invalidateOptionsMenu()
        }

    private val rootView: ViewGroup by lazy { findViewById<ViewGroup>(R.id.report_detail_root) }

    /**
     * Kept so onDestroy can unsubscribe a report load that is still running and stop its callback
     * from touching a destroyed activity.
     */
    private var reportSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_info)
        ButterKnife.bind(this)
        rootView.setBackgroundColor(Color.WHITE)

        // Tapping the snapshot does nothing until a reportable with a location has been set.
        findViewById<ImageView>(R.id.mapSnapshotView).setOnClickListener { openMap() }


        setupLocationView()

        this.initWebView()
        this.initData()
    }

    private fun setupLocationView() {
        // Tints the location icon blue and sizes it to the text height of locationView.
        ContextCompat.getDrawable(this, R.drawable.ic_location)?.let { drawable ->
            val color = ContextCompat.getColor(this, R.color.blue)
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // users of ic_location.
            val tintedDrawable = DrawableCompat.wrap(drawable).mutate()
            DrawableCompat.setTint(tintedDrawable, color)
            tintedDrawable.invalidateSelf()

            val textSizeInt = findViewById<TextView>(R.id.locationView).textSize.toInt()
            // setCompoundDrawables draws with the drawable's own bounds, so a square as tall as
            // the text size in pixels is set first.
            tintedDrawable.setBounds(0, 0, textSizeInt, textSizeInt)
            findViewById<TextView>(R.id.locationView)
                    .setCompoundDrawables(tintedDrawable, null, null, null)

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // request code used when starting the share screen
            Constants.REQUEST_SHARE -> {
                // Any other result, including a cancelled share, shows nothing.
                if (resultCode == Activity.RESULT_OK) {
                    showSnackBar(rootView, R.string.share_success)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Before data arrives the menu stays empty; the reportable setter calls
        // invalidateOptionsMenu so this runs again later.
        if (this.reportable != null) {
            menuInflater.inflate(R.menu.report_detail, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                this.gotoShareReport()
            }
        }
        // The share item still falls through to super after starting the share screen.
        return super.onOptionsItemSelected(item)
    }

    private fun initWebView() {
        val webView = this.findViewById<WebView>(R.id.webView)
        webView.webViewClient = object : WebViewClient() {
            // Each link tapped inside the description opens in a Custom Tab tinted with
            // colorPrimary, never in the WebView itself.
            override fun shouldOverrideUrlLoading(webview: WebView, url: String): Boolean {
                var visitedUrl = url
                try {
                    // Splitting "a?" drops the empty tail and leaves one part, so a URL with an
                    // empty query is left unchanged.
                    val hrefQueryString = visitedUrl.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (hrefQueryString.size > 1) {
                        val params = hrefQueryString[1].split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                        // A value keeps any "=" in it, and one already encoded is decoded first, so it
                        // is not encoded twice.
                        for (i in params.indices) {
                            val param = params[i].split("=".toRegex(), 2).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (param.size > 1)
                                // Example: "q=b%20c" decodes to "b c" and is encoded again as
                                // "q=b+c", while a pair without "=" is kept as it is.
                                params[i] = param[0] + "=" + URLEncoder.encode(URLDecoder.decode(param[1], "utf-8"), "utf-8")
                        }
                        val convertedQueryString = TextUtils.join("&", params)
                        visitedUrl = hrefQueryString[0] + "?" + convertedQueryString
                    }
                } catch (e: UnsupportedEncodingException) {
                    // keep the URL as it is
                } catch (e: IllegalArgumentException) {
                    // a "%" that starts no escape: keep the URL as it is
                }

                val intentBuilder = CustomTabsIntent.Builder()
                        .setToolbarColor(Utils.getAttrColor(this@ReportDetailActivity, R.attr.colorPrimary))
                        .build()
                intentBuilder.launchUrl(this@ReportDetailActivity, Uri.parse(visitedUrl))
                // Returning true tells the WebView that the link is handled here, so it does not
                // load the URL.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // Posted to the next animation frame, this asks the parent to lay out again now
                // that the loaded page may change the WebView's height.
                ViewCompat.postOnAnimation(view) {
                    view.parent.requestLayout()
                }
            }

        }

        with(webView.settings) {
            domStorageEnabled = true
            userAgentString = USER_AGENT
            // The description HTML may run scripts and use DOM storage; the custom user agent is
            // sent with its requests.
            javaScriptEnabled = true
            saveFormData = true
        }
    }

    /**
     * Glide loads the snapshot from the link built by Utils for these coordinates and scales it
     * with fitCenter, keeping its aspect ratio inside the view.
     */
    internal fun showMapSnapshot(location: ILocation) {

        val latitude = location.latitude
        val longitude = location.longitude

        Glide.with(this)
                .load(Utils.getMapSnapshotLink(700, 400, latitude, longitude,
                        this.getString(R.string.google_api_key)))
                .apply(RequestOptions().fitCenter())
                .into(findViewById<ImageView>(R.id.mapSnapshotView))

    }

    private fun openMap() {
        val latLng = this.reportable?.location?.let {
            LatLng(it.latitude, it.longitude)
        }

        latLng?.let {
            // The location is saved to preferences for HomeActivity to read when it starts; with
            // no reportable yet, nothing happens.
            SharedPreferenceUtils.setLocationToShowOnStart(it, this)
            HomeActivity.launch(this)
        }
    }

    private fun initData() {
        // The extra holds an enum ordinal, so values() turns it back into a type; with the extra
        // missing it falls back to Unknown. Example: 2 selects Report.
        val contentType = ContentType.values()[this.intent.getIntExtra(CONTENT_TYPE, ContentType.Unknown.ordinal)]

        when (contentType) {
            ReportDetailActivity.Companion.ContentType.ReportableId ->  {
                val id = this.intent.getStringExtra(REPORT_ID)
                this.reportId = id
                this.loadReport(id)
            }
            ReportDetailActivity.Companion.ContentType.Facility -> {
                // A missing parcelable returns early and leaves the screen empty.
                val facility = this.intent.getParcelableExtra<Facility>(REPORTABLE) ?: return
                setData(facility)

            }
            ReportDetailActivity.Companion.ContentType.Report -> {
                val report = this.intent.getParcelableExtra<Report>(REPORTABLE) ?: return
                setData(report)
            }
            ReportDetailActivity.Companion.ContentType.Content -> {
                // Message content fills only the WebView: no reportable is set, so the share menu
                // stays hidden.
                val description = this.intent.getStringExtra(DESCRIPTION) ?: return
                showDescription(description)
            }
            ReportDetailActivity.Companion.ContentType.Unknown -> {
                 Timber.w("Unknown content type: passed to ReportDetailActivity")
            }
        }
    }

    override fun onDestroy() {
        reportSubscription?.unsubscribe()
        super.onDestroy()
    }

    private fun loadReport(reportId: String?) {
        // The lookup runs on the IO scheduler and its result is delivered on the main thread,
        // where setData touches views; errors are only logged.
        reportSubscription = MapViewModel()
                .findReport(reportId!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    this.setData(it)
                },{
                    Timber.e(it)
                })
    }

    internal fun showDescription(html: String) {
        // Empty HTML loads nothing, so the WebView keeps whatever it showed before.
        if (!Utils.isEmpty(html)) {
            // Sent as base64, so a "#" or "%" in the text does not end or change the data URL.
            this.findViewById<WebView>(R.id.webView).loadData(Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64")
        }
    }

    private fun gotoShareReport() {
        // The share screen reports back through onActivityResult with REQUEST_SHARE.
        startActivityForResult(ShareActivity.getIntent(this, reportId, reportable?.title, reportable?.createdOn), Constants.REQUEST_SHARE)
    }

    private fun setData(report: Reportable<out ILocation>) {
        this.reportable = report
        // Storing the id here too lets sharing work when the screen was opened with a parceled
        // object rather than an id.
        this.reportId = report.id

        // The view updates run in a later main-thread message, using the Looper of the calling
        // thread, which is the main thread for both callers.
        Handler().post {
            this.title = report.title
            showMapSnapshot(report.location)
            showDescription(report.description)
            showText(findViewById(R.id.dateView)) {
                // With no creation date the lambda yields null and showText hides the date row.
                report.createdOn ?.let {
                    constructText(R.string.report_date_time,
                            DateFormat
                                    .getDateTimeInstance()
                                    .format(it))
                }
            }

            (report as? Report).let {
                // Uses let rather than ?.let, so the block also runs for a Facility; with it null,
                // category and severity become null and their rows are hidden.
                val category: String? = it?.type

                showText(findViewById(R.id.categoryView)) {
                    category ?.let {
                        constructText(R.string.report_category, category)
                    }
                }

                val severity: Report.Severity? = it?.severity

                showText(findViewById(R.id.severityView)) {
                    // Unrated and null severities both hide the row; any other severity becomes a
                    // rounded badge in its own colours.
                    severity
                        .takeIf { it != Report.Severity.Unrated }
                        ?.let {
                            SpannableStringBuilder().let { spb ->
                                val bg = ResourcesCompat.getColor(this.resources, it.bgColor, null)
                                val fg = ResourcesCompat.getColor(this.resources, it.textColor, null)
                                val textSize = findViewById<TextView>(R.id.severityView).textSize
                                // The corner radius is two thirds of the text size, so a 30px text
                                // gives a 20px radius.
                                spb.roundedBackground(bg, fg, textSize / 1.5f) {
                                    append(resources.getString(it.label))
                                }
                                constructText(R.string.report_severity, SpannedString(spb))
                            }
                        }
                }
            }

            showText(findViewById(R.id.labelsView)) {
                // Each space inside a label becomes a non-breaking space so a label never wraps
                // midway, while the plain spaces between labels still allow line breaks.
                report
                        .labels
                        ?.map { it.replace(' ', 0x00A0.toChar()) }
                        ?.let { labels ->

                            val labelsText = run {
                                val bg = ResourcesCompat.getColor(this.resources, R.color.report_label_background, null)
                                val fg = ResourcesCompat.getColor(this.resources, R.color.report_label_text, null)
                                SpannableStringBuilder().let { spb ->
                                    labels.forEachIndexed { index, label ->
                                        val textSize = findViewById<TextView>(R.id.labelsView).textSize
                                        spb.roundedBackground(bg, fg, textSize / 1.5f) {
                                            append(label)
                                        }
                                        // The seven-space gap goes only between labels, never
                                        // after the last one.
                                        if (index != labels.size - 1) {
                                            spb.append("       ")
                                        }
                                    }

                                    SpannedString(spb)
                                }
                            }

                            // An empty label list builds blank text, and returning null hides the
                            // row, as a null labels list does.
                            if (!labelsText.isBlank()) labelsText else null
                        }

            }

            showText(findViewById(R.id.locationView)) {
                "${report.location.latitude}, ${report.location.longitude}"
            }
        }

    }

    /**
     * Sets the text as spannable so the spans from constructText survive, and hides the view with
     * GONE when the lambda returns null.
     */
    internal fun showText(textView: TextView, getText: () -> CharSequence?) {
        getText().let {
            textView.setText(it, TextView.BufferType.SPANNABLE)
            textView.visibility = if (it != null) View.VISIBLE else View.GONE
        }
    }

    /**
     * Builds the bold label resource text followed by the value, such as a label and a formatted
     * date, as an immutable SpannedString.
     */
    internal fun constructText(label: Int, value: CharSequence): SpannedString {
        val builder = SpannableStringBuilder()
        // The bold font must load from resources, or the !! throws here.
        val bold = ResourcesCompat.getFont(this, R.font.roboto_bold)!!

        builder.customTypeface(bold) {
            append(resources.getString(label))
        }

        builder.append(value)

        return builder.let { SpannedString(it) }

    }


    companion object {
        /**
         * Sent as the WebView's user agent for the description content.
         */
        private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36"
        private const val REPORT_ID = "id"
        private const val REPORTABLE = "reportable"
        private const val CONTENT_TYPE = "content_type"
        private const val DESCRIPTION = "description"

        /**
         * Its ordinal is the Intent extra written by getIntent and launch and read back by
         * initData, so the order of these constants matters.
         */
        enum class ContentType {
            ReportableId,
            Facility,
            Report,
            Content,
            Unknown
        }

        @JvmStatic
        fun getIntent(context: Context, reportId: String): Intent =
                Intent(context, ReportDetailActivity::class.java).apply {
                    putExtra(REPORT_ID, reportId)
                    putExtra(CONTENT_TYPE, ContentType.ReportableId.ordinal)
                }

        @JvmStatic
        fun getIntent(context: Context, reportable: Reportable<out ILocation>): Intent {
            // Only Report and Facility can be sent as parcelables; any other Reportable throws
            // before an Intent is built.
            val reportableType: ContentType =
                    when (reportable) {
                        is Report -> ContentType.Report
                        is Facility -> ContentType.Facility
                        else -> throw UnsupportedOperationException("Unknown Reportable type: ${reportable.javaClass}")
                    }
        return Intent(context, ReportDetailActivity::class.java).apply {
                putExtra(CONTENT_TYPE, reportableType.ordinal)
                // The cast needs the reportable to be Parcelable; initData reads it back with the
                // class that matches the content type.
                putExtra(REPORTABLE, reportable as Parcelable)
            }
        }


        @JvmStatic fun launch(context: Context, reportId: String) {
            context.startActivity(getIntent(context, reportId))
        }

        @JvmStatic fun launch(context: Context, report: Reportable<out ILocation>) {
            context.startActivity(getIntent(context, report))
        }

        @JvmStatic fun launch(context: Context, message: Message) {
            // Sends only the message text, which initData loads straight into the WebView as HTML.
            val intent = Intent(context, ReportDetailActivity::class.java).apply {
                putExtra(CONTENT_TYPE, ContentType.Content.ordinal)
                putExtra(DESCRIPTION, message.message)
            }
            context.startActivity(intent)
        }


    }
}

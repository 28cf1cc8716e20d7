/*
 * Runs a three-stage startup screen and then opens HomeActivity. Stage 1 loads the account, then
 * the configuration, through ConfigurationViewModel's LiveData. Stage 2 waits for a location fix,
 * and stage 3 pings that fix to the server. Each stage's spinner and result icon reflect progress.
 * The flags enablePing, locationDenied and currentLocation are shared by the permission callback,
 * the location stream and the configuration observer. They let the flow finish whether the
 * permission answer, the first fix or the configuration arrives first. A Handler slideshow
 * cross-fades six background images until the activity is destroyed.
 */
package io.zalderel.droid.beacon.views

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ViewSwitcher
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import io.zalderel.droid.beacon.R
import io.zalderel.droid.beacon.base.BaseActivity
import io.zalderel.droid.beacon.base.Constants
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.entities.Account
import io.zalderel.droid.beacon.entities.Configuration
import io.zalderel.droid.beacon.entities.UserCredentials
import io.zalderel.droid.beacon.entities.UserLocation
import io.zalderel.droid.beacon.helpers.extensions.haveFineLocationPermission
import io.zalderel.droid.beacon.helpers.location.LocationHelper
import io.zalderel.droid.beacon.helpers.location.isNullIsland
import io.zalderel.droid.beacon.helpers.location.toUserLocation
import io.zalderel.droid.beacon.ui.home.HomeActivity
import io.zalderel.droid.beacon.viewmodel.ConfigurationViewModel
import rx.Subscription
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Acts as the ViewSwitcher.ViewFactory for its own ImageSwitcher, which calls makeView to build
 * the image views it swaps between.
 */
class ConfigurationLoadingActivity : BaseActivity(), ViewSwitcher.ViewFactory {

    /**
     * Assigned in onCreate before subscribeObservers, which reads it, so nothing may touch it
     * earlier.
     */
    private lateinit var viewModel: ConfigurationViewModel
    private val TAG = "ConfigLoadActivity"
    /**
     * INTERVAL is the slideshow period and FADE_INTERVAL the fade-in and fade-out length, both in
     * ms. Each 3000 ms cycle therefore spends its first 1000 ms cross-fading.
     */
    private val INTERVAL = 3000
    private val FADE_INTERVAL = 1000
    /**
     * Index into images, kept in 0..5 by the runnable's wrap-around.
     */
    private var currentImage: Int = 0

    private lateinit var handler: Handler
    private lateinit var runnable: Runnable
    /**
     * Non-null only while updates run; onPause clears it and onResume or a granted permission sets
     * it again.
     */
    private var locationSubscription: Subscription? = null
    /**
     * True from the moment the configuration is loaded until the first ping is sent. It stops
     * fixes from pinging early or pinging more than once.
     */
    private var enablePing = false
    /**
     * Set only when the permission is refused. The configuration observer then skips the location
     * stages and goes home.
     */
    private var locationDenied = false
    /**
     * Latest fix, kept so that readLocation can ping at once instead of waiting for the next
     * update.
     */
    private var currentLocation: Location? = null

    /**
     * Built on the first startRequestLocation, which happens only once the fine location
     * permission is held.
     */
    private val locationHelper: LocationHelper by lazy {
        LocationHelper.Factory.create(applicationContext, LocationHelper.Settings.FOREGROUND)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration_loading)
        verifyPlayServices()
        // The answer arrives later in onRequestPermissionsResult, which either starts updates or
        // marks stages 2 and 3 failed.
        if (!haveFineLocationPermission())
            requestForegroundLocationPermission()

        viewModel =
            ViewModelProviders.of(this).get(ConfigurationViewModel::class.java)
        // Observers are attached before loadAccount starts the first request, so its result has a
        // receiver.
        subscribeObservers()

        initLoadingScreen()
        loadAccount()
    }

    override fun onResume() {
        super.onResume()
        // Without the permission nothing starts here; a later grant starts updates from the
        // permission callback.
        if (haveFineLocationPermission())
            startRequestLocation()
    }

    override fun onDestroy() {
        // The slideshow reposts itself, so it is stopped here.
        handler.removeCallbacks(runnable)
        super.onDestroy()
    }

    override fun onPause() {
        // Updates stop while the activity is not in the foreground, and onResume restarts them.
        locationSubscription?.unsubscribe()
        locationSubscription = null
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            Constants.REQUEST_FOREGROUND_PERMISSION_LOCATION -> {
                // An empty result array, as when the request is cancelled, is treated as a denial.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    startRequestLocation()
                } else {
                    // Without permission there is no fix and no ping. Stages 2 and 3 are marked
                    // failed, and the screen stays visible for 1000 ms after stage 1 has ended.
                    updateProgressView(Constants.STAGE_READ_LOCATION, Constants.RESULT_FAIL)
                    updateProgressView(Constants.STAGE_PING_LOCATION, Constants.RESULT_FAIL)
                    locationDenied = true
                    // enablePing is true only after the configuration has loaded, and that
                    // observer has already moved on, so navigation happens here. Otherwise the
                    // configuration observer sees locationDenied and navigates itself.
                    if (enablePing) gotoHomeAfterASecond()
                }
            }
        }
    }

    private fun subscribeObservers() {
        // Retry starts over from the account, since the configuration request needs the saved
        // account id.
        val showErrorLoadingConfiguration : () -> Unit = {
            showSnackBarWithAction(
                getString(R.string.error_loading_configuration), true,
                R.string.action_retry, View.OnClickListener { loadAccount() })
        }

        viewModel.account.observe(
            this,
            object : Observer<Account?> {
                override fun onChanged(account: Account?) {
                    // A null account marks stage 1 failed; the flow halts until the user taps
                    // retry.
                    if (account == null) {
                        updateProgressView(Constants.STAGE_LOAD_CONFIG, Constants.RESULT_FAIL)
                        showErrorLoadingConfiguration()
                    } else {
                        // Saved before loadConfiguration, which reads the account back from
                        // preferences for its id.
                        SharedPreferenceUtils.saveUserAccount(account, this@ConfigurationLoadingActivity)
                        loadConfiguration()
                    }
                }
            }
        )

        viewModel.configuration.observe(
            this,
            object : Observer<Configuration?> {
                override fun onChanged(configuration: Configuration?) {
                    if (configuration == null) {
                        updateProgressView(Constants.STAGE_LOAD_CONFIG, Constants.RESULT_FAIL)
                        showSnackBarWithAction(
                            getString(R.string.error_loading_configuration), true,
                            R.string.action_retry, View.OnClickListener { loadAccount() })
                    } else {
                        // The filters are stored as one comma-joined string, e.g. filters 3 and 7
                        // become "3,7".
                        if (configuration.hasInitialFilters())
                            SharedPreferenceUtils.saveSelectedLayerIds(
                                TextUtils.join(",", configuration.initialMapFilters),
                                this@ConfigurationLoadingActivity
                            )
                        SharedPreferenceUtils.saveConfiguration(
                            configuration,
                            this@ConfigurationLoadingActivity
                        )
                        updateProgressView(Constants.STAGE_LOAD_CONFIG, Constants.RESULT_OK)
                        // With the permission refused there is nothing to locate, so stages 2 and
                        // 3 are skipped after a 1000 ms pause.
                        if (locationDenied) gotoHomeAfterASecond() else readLocation()
                    }
                }
            }
        )

        viewModel.locationResponse.observe(
            this,
            object : Observer<Boolean?> {
                override fun onChanged(isInserted: Boolean?) {
                    // Success or failure, the ping result ends the flow and navigation follows at
                    // once, without the one-second delay.
                    if (isInserted!!) {
                        updateProgressView(Constants.STAGE_PING_LOCATION, Constants.RESULT_OK)
                    } else {
                        updateProgressView(Constants.STAGE_PING_LOCATION, Constants.RESULT_FAIL)
                    }
                    gotoHome()
                }
            }
        )
    }

    fun readLocation() {
        // A fix already held triggers the ping at once; otherwise the next location update does.
        enablePing = true
        updateProgressView(Constants.STAGE_READ_LOCATION, Constants.RESULT_PROCESSING)
        // With no fix yet, stage 2 stays in progress until the location subscriber receives one.
        currentLocation?.let { getLocationSubscriber().call(it) }
    }

    fun loadAccount() {
        updateProgressView(Constants.STAGE_LOAD_CONFIG, Constants.RESULT_PROCESSING)
        // The result comes back through the account observer, which chains on to
        // loadConfiguration.
        viewModel.loadAccount()
    }

    private fun loadConfiguration() {
        val userAccount = SharedPreferenceUtils.getUserAccount(this)
        // If no account is stored, a null id is passed on to the view model.
        viewModel.loadConfiguration(userAccount?.id)
    }

    override fun makeView(): View {
        val imageView = ImageView(this)
        // Center-crop fills the full-screen switcher without distortion, whatever the image's
        // aspect ratio.
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return imageView
    }

    private fun initLoadingScreen() {
        findViewById<ProgressBar>(R.id.spinner_1).indeterminateDrawable.setColorFilter(
            Color.WHITE,
            PorterDuff.Mode.MULTIPLY
        )
        findViewById<ProgressBar>(R.id.spinner_2).indeterminateDrawable.setColorFilter(
            Color.WHITE,
            PorterDuff.Mode.MULTIPLY
        )
        findViewById<ProgressBar>(R.id.spinner_3).indeterminateDrawable.setColorFilter(
            Color.WHITE,
            PorterDuff.Mode.MULTIPLY
        )

        // Result icons stay hidden and spinners invisible until updateProgressView first reports
        // each stage.
        findViewById<View>(R.id.img_result_1).visibility = View.GONE
        findViewById<View>(R.id.img_result_2).visibility = View.GONE
        findViewById<View>(R.id.img_result_3).visibility = View.GONE
        findViewById<View>(R.id.spinner_1).visibility = View.INVISIBLE
        findViewById<View>(R.id.spinner_2).visibility = View.INVISIBLE
        findViewById<View>(R.id.spinner_3).visibility = View.INVISIBLE

        initAnimation()
    }

    private val images = intArrayOf(
        R.drawable.registration_loader_1,
        R.drawable.registration_loader_2,
        R.drawable.registration_loader_3,
        R.drawable.registration_loader_4,
        R.drawable.registration_loader_5,
        R.drawable.registration_loader_6
    )

    private fun initAnimation() {
        val fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
        fadeIn.duration = FADE_INTERVAL.toLong()
        val fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
        fadeOut.duration = FADE_INTERVAL.toLong()

        val bgImg = findViewById<ImageSwitcher>(R.id.configuration_switcher)
        bgImg.inAnimation = fadeIn
        bgImg.outAnimation = fadeOut
        // The factory must be set before setImageResource, because the switcher needs its views to
        // show an image.
        bgImg.setFactory(this)
        // The first image appears at once, and the first switch comes INTERVAL ms later.
        bgImg.setImageResource(images[currentImage])

        // Cycles the background images, wrapping around after the last one
        handler = Handler()
        runnable = Runnable {
            // Steps to the next index, e.g. 2 becomes 3.
            currentImage = if (currentImage < images.size - 1) {
                currentImage + 1
            } else {
                0
            }
            bgImg.setImageResource(images[currentImage])
            // Reschedules itself, so the images keep cycling every 3000 ms until onDestroy, e.g.
            // index 5 wraps to 0.
            handler.postDelayed(runnable, INTERVAL.toLong())
        }

        // Starts the cycle; the runnable keeps it going from here.
        handler.postDelayed(runnable, INTERVAL.toLong())
    }

    // result 0 shows the stage's spinner; any other value hides it and shows the result icon
    fun updateProgressView(stage: Int?, result: Int?) {
        // A stage that matches none of the three constants is ignored.
        when (stage) {
            Constants.STAGE_LOAD_CONFIG -> {
                // Any result other than in-progress, including null, counts as finished. A null
                // result makes the icon visible without setting a new drawable.
                if (result == null || result != Constants.RESULT_PROCESSING) {
                    findViewById<View>(R.id.spinner_1).visibility = View.GONE
                    setImage(findViewById(R.id.img_result_1), result)
                } else {
                    findViewById<View>(R.id.spinner_1).visibility = View.VISIBLE
                }
            }
            Constants.STAGE_READ_LOCATION -> {
                if (result == null || result != Constants.RESULT_PROCESSING) {
                    findViewById<View>(R.id.spinner_2).visibility = View.GONE
                    setImage(findViewById(R.id.img_result_2), result)
                } else {
                    findViewById<View>(R.id.spinner_2).visibility = View.VISIBLE
                }
            }

            Constants.STAGE_PING_LOCATION -> {
                if (result == null || result != Constants.RESULT_PROCESSING) {
                    findViewById<View>(R.id.spinner_3).visibility = View.GONE
                    setImage(findViewById(R.id.img_result_3), result)
                } else {
                    findViewById<View>(R.id.spinner_3).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Only RESULT_OK and RESULT_FAIL choose a drawable; other values just reveal the view with its
     * current image.
     */
    private fun setImage(imageView: ImageView, result: Int?) {
        imageView.visibility = View.VISIBLE
        when (result) {
            Constants.RESULT_OK -> {
                imageView.setImageResource(R.drawable.ic_checked_square)
            }
            Constants.RESULT_FAIL -> {
                imageView.setImageResource(R.drawable.ic_cancel)
            }
        }
    }

    private fun startRequestLocation() {
        // The permission result and onResume can both start updates; the earlier ones stop first.
        locationSubscription?.unsubscribe()
        // Updates are subscribed on the io scheduler, and fixes the subscriber cannot keep up with
        // are dropped. An error is only logged, so stage 2 stays in progress.
        locationSubscription = locationHelper.getLocationUpdates(this)
            .onBackpressureDrop()
            .subscribeOn(Schedulers.io())
            .subscribe(this.getLocationSubscriber(),
                Action1<Throwable> { throwable: Throwable ->
                    Timber.e(
                        throwable,
                        "Error getting location updates"
                    )
                })
    }

    /**
     * Each call returns a fresh callback; all of them write the same currentLocation and check the
     * same enablePing flag.
     */
    private fun getLocationSubscriber(): Action1<Location> {
        return Action1<Location> { location ->
            currentLocation = location
            // Fixes that arrive before the configuration has loaded are only stored; the one that
            // arrives with enablePing set sends the ping.
            if (enablePing && currentLocation != null) {
                updateProgressView(Constants.STAGE_READ_LOCATION, Constants.RESULT_OK)
                this.ping(this.makeUserLocation())
                // Cleared right after the ping, so later fixes only refresh currentLocation.
                enablePing = false
            }
        }
    }

    /**
     * userLocation may be null when the fix was rejected, and the ping is still sent.
     */
    private fun ping(userLocation: UserLocation?) {
        this.updateProgressView(Constants.STAGE_PING_LOCATION, Constants.RESULT_PROCESSING)
        val userCredentials: UserCredentials =
            SharedPreferenceUtils.getUserCredentials(this)
        this.viewModel.pingLocation(
            userLocation,
            userCredentials.ID,
            userCredentials.contentKey
        )
    }

    private fun gotoHomeAfterASecond() {
        // The delay keeps the failure icons visible before the screen is replaced.
        Handler().postDelayed({ gotoHome() }, 1000)
    }

    private fun gotoHome() {
        // Every path out of this screen passes through here, so this value is stored on each exit.
        SharedPreferenceUtils.saveGhostMode(1, this)
        val intent = Intent(this,
            HomeActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen from the back stack, so Back from HomeActivity does not
        // return here.
        finish()
    }

    private fun makeUserLocation(): UserLocation? {
        // A missing fix, or one for which isNullIsland holds, yields null rather than a location
        // to send.
        return if (currentLocation == null || currentLocation!!.isNullIsland()) {
            null
        } else {
            currentLocation!!.toUserLocation(this, null, true, false, true)
        }
    }

}

/*
 * Drives the main air-quality screen. On each resume it asks for one high-accuracy location fix,
 * uses it to fetch nearby city data over the network, and shows the first city's advisory as an
 * image, as text and as a list. The location and network work run as RxJava subscriptions. The
 * network and push subscriptions are tied to the lifecycle through autoDisposable, while the
 * location subscription is kept in locationDisposable and disposed on pause or once a fix arrives.
 * The first city of the latest response is kept in a companion field for sharing and for
 * SettingsActivity, and it is also used to register for push once a Firebase token is available.
 */
package co.torvitia.nebuloapp.activity

import adapter.NearbyAdapter
import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.torvitia.nebuloapp.Application
import co.torvitia.nebuloapp.R
import co.torvitia.nebuloapp.model.NearbyData
import co.torvitia.nebuloapp.network.NearbyDataResponse
import co.torvitia.nebuloapp.service.FirebaseListenerService
import co.torvitia.nebuloapp.util.AutoDisposable
import co.torvitia.nebuloapp.view.LoadingView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.tbruyelle.rxpermissions2.RxPermissions
import app.extensions.SoundPlayer
import app.extensions.AutoDisposableKt.disposeWith
import app.extensions.AppPreferencesKt.isNotificationsEnabled
import app.extensions.PushUtilKt.registerPush
import app.extensions.AppPreferencesKt.saveRegistrationId
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import network.Network
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    /**
     * Holds only the pending one-shot location subscription. requestLocationUpdates sets it, and
     * it is cleared after the first fix or disposed in onPause.
     */
    private var locationDisposable: Disposable? = null
    /**
     * Collects the network and push subscriptions. It is bound to the lifecycle in onCreate, so
     * they are disposed along with the activity.
     */
    private val autoDisposable = AutoDisposable()

    private fun loadNearbyData(location: Location) {
        // Fetches on the io scheduler and delivers on the main thread, because both callbacks
        // touch views. A response that takes over 10 seconds fails through onLoadError instead of
        // leaving the spinner showing.
        disposeWith(Network.nebuloService
            .getNearbyData(location.latitude, location.longitude)
            .subscribeOn(Schedulers.io())
            .timeout(10, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { nearbyDataResponse ->
                    onDataLoaded(nearbyDataResponse)
                },
                { error ->
                    onLoadError(error)
                }
            ), autoDisposable)
    }

    /**
     * Only the first entry of nearbyCities drives the headline state, so the list must not be
     * empty. Advisory code 1 maps to the moderate cloud, 2 through 5 to hazardous, and 0 or any
     * other value to good; for example, code 3 gives cloud_hazardous.
     */
    private fun onDataLoaded(nearbyDataResponse: NearbyDataResponse) {

        // Cloud image
        val weatherRes = when (nearbyDataResponse.nearbyCities[0].advisoryCode) {
            1 -> R.drawable.cloud_moderate
            in 2..5 -> R.drawable.cloud_hazardous
            else -> R.drawable.cloud_good
        }
        findViewById<ImageView>(R.id.cloudImage).setImageResource(weatherRes)

        // Weather text
        val weatherText = resources.getStringArray(R.array.weather)[nearbyDataResponse.nearbyCities[0].advisoryCode]
        // weatherText above uses the advisory code directly as an index into the weather array, so
        // a code past that array's last index throws.
        val weatherTextView = findViewById<TextView>(R.id.weatherText)
        weatherTextView.text = weatherText

        // Nearby recycler view
        val adapter = NearbyAdapter(nearbyDataResponse.nearbyCities)
        // Stable ids are set before the adapter is attached, since RecyclerView rejects this
        // change once observers are registered.
        adapter.setHasStableIds(true)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter

        // Loading views - fade away
        val loadingView = findViewById<LoadingView>(R.id.loadingView)
        // An alpha still at 1 means this is the first successful load, so the loading view and
        // status fade out, the info card bounces in and the chime plays once. Later refreshes skip
        // this block because the loading view has already faded to 0.
        if (loadingView.alpha == 1F) {
            loadingView.animate().alpha(0F).duration = 50
            findViewById<TextView>(R.id.statusText).animate().alpha(0F).duration = 50
            val infoCard = findViewById<ConstraintLayout>(R.id.infoCard)
            infoCard.visibility = View.VISIBLE
            val bounceAnim = AnimationUtils.loadAnimation(this, R.anim.loaded_bounce)
            infoCard.startAnimation(bounceAnim)
            infoCard.isClickable = true
            if (SoundPlayer.isEnabled(applicationContext)) {
                SoundPlayer.play(applicationContext, R.raw.chime)
            }
        }
        // Runs on every successful load, including refreshes, and brings back the refresh button
        // that onRefreshClick hid.
        findViewById<ImageView>(R.id.refreshButton).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        // See if the app has a firebase token - if so, register for push

        // Global
        currentNearbyData = nearbyDataResponse.nearbyCities[0]
        // currentNearbyData is stored before the token request, so sharing and SettingsActivity
        // see the newest city even if the token fails. Push registration happens only when the
        // task succeeds with a non-null token, and its subscription joins autoDisposable.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val token = if (task.isSuccessful) task.result else null
            if (task.isSuccessful && token != null) {
                disposeWith(registerPush(this, isNotificationsEnabled(this), token, nearbyDataResponse.nearbyCities[0]),
                        autoDisposable)
            }
        }
    }

    /**
     * Only restores the refresh controls; the previously shown data and status text stay as they
     * were.
     */
    private fun onLoadError(error: Throwable) {
        Log.d(TAG, "Error loading data", error)
        // Refresh button
        findViewById<ImageView>(R.id.refreshButton).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * The request asks for a single update, so after the first fix the subscription is disposed
     * and cleared, which lets a later requestLocationUpdates start fresh.
     */
    private fun onLocationReceived(location: Location) {
        loadNearbyData(location)
        locationDisposable?.dispose()
        locationDisposable = null
    }

    /**
     * A SecurityException means location permission is missing. A non-cancelable dialog offers to
     * request fine location, and requestLocationUpdates runs again only if the user grants it. Any
     * other error shows the no-data status.
     */
    private fun onLocationError(error: Throwable) {
        if (error is SecurityException) {
            findViewById<TextView>(R.id.statusText).setText(R.string.status_locating)
            MaterialDialog(this)
                .title(R.string.location_enable_alert_title)
                .message(R.string.location_enable_alert_message)
                .cancelable(false)
                .positiveButton(R.string.location_enable_alert_yes) {
                        RxPermissions(this)
                            .request(Manifest.permission.ACCESS_FINE_LOCATION)
                            .subscribe { granted ->
                                if (granted) requestLocationUpdates()
                            }
                }
                .show()
        } else {
            findViewById<TextView>(R.id.statusText).setText(R.string.status_no_data)
        }
        Log.d(TAG, "Error getting location updates", error)
    }

    /**
     * Hides the refresh button and shows the spinner; onDataLoaded or onLoadError swaps them back.
     */
    private fun onRefreshClick(view: View) {
        findViewById<ImageView>(R.id.refreshButton).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        requestLocationUpdates()
    }

    /**
     * Opens settings with a slide-in while this screen stays still. The glassyping sound plays
     * only when sounds are enabled.
     */
    private fun openSettings(view: View) {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.settings_in, R.anim.activity_stay_still)
        if (SoundPlayer.isEnabled(applicationContext)) {
            SoundPlayer.play(applicationContext, R.raw.glassyping)
        }
    }

    /**
     * Renders the share layout offscreen into a 2048 by 2048 PNG under cacheDir/images and shares
     * it through a FileProvider URI, granting read permission to the receiving app. Advisory code
     * 0 colours the value as good and 1 as moderate. Any other value, including null when no data
     * has loaded yet, colours it as hazardous.
     */
    private fun shareAirQuality(view: View) {
        val inflater = layoutInflater
        val shareView = inflater.inflate(R.layout.share, null)
        when (currentNearbyData?.advisoryCode) {
            0 -> shareView.findViewById<TextView>(R.id.labelData).setTextColorFromResource(R.color.weather_good)
            1 -> shareView.findViewById<TextView>(R.id.labelData).setTextColorFromResource(R.color.weather_moderate)
            else -> shareView.findViewById<TextView>(R.id.labelData).setTextColorFromResource(R.color.weather_hazardous)
        }
        shareView.findViewById<TextView>(R.id.labelData).setText("${currentNearbyData?.data}")
        shareView.findViewById<TextView>(R.id.labelCityName).setText(currentNearbyData?.cityName)
        // The view is never attached to a window, so it must be measured and laid out at exactly
        // the bitmap size before draw can produce anything.
        val size = 2048
        val widthSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        shareView.measure(widthSpec, heightSpec)
        shareView.layout(0, 0, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        shareView.draw(canvas)
        val file = File(cacheDir, "images")
        file.mkdirs()
        // Every share overwrites the same image.png.
        val outStream = FileOutputStream(File(file, "image.png"))
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)
        outStream.close()
        val uri = FileProvider.getUriForFile(this, "co.example.nebuloapp.fileprovider", File(file, "image.png"))
        val i = Intent()
        i.action = Intent.ACTION_SEND
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        i.setDataAndType(uri, contentResolver.getType(uri))
        i.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(i, "Share air quality"))
    }

    /**
     * Reading the result of a failed task throws, and the catch covers that case. Only a
     * successful, non-null token is saved as the registration id.
     */
    private fun onFirebaseToken(task: Task<String>) {
        try {
            val token = task.result
            if (task.isSuccessful && token != null) {
                saveRegistrationId(this, token)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching Firebase token", e)
        }
    }

    /**
     * Resolves the colour resource through the view's own context before applying it.
     */
    fun TextView.setTextColorFromResource(colorRes: Int) {
        setTextColor(context.resources.getColor(colorRes))
    }

    /**
     * Builds a request for a single high-accuracy fix. If Application.getRxLocation() returns
     * null, locationDisposable becomes null and no request is made. Called from onResume, from the
     * refresh button and after permission is granted.
     */
    fun requestLocationUpdates() {
        val request = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setNumUpdates(1)
            .setInterval(100)

        val locationProvider = Application.getRxLocation()
                ?.location()
                ?.updates(request)

        locationDisposable = locationProvider?.subscribe(
            { location -> onLocationReceived(location) },
            { error -> onLocationError(error) }
        )
    }

    /**
     * currentNearbyData lives at class level, so it outlives any single activity instance and
     * reaches SettingsActivity through getNearbyData. It stays null until the first successful
     * load.
     */
    companion object {
        private const val TAG = "MainActivity"
        private var currentNearbyData: NearbyData? = null
        fun getNearbyData() = currentNearbyData
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Binding here, before onResume starts any request, makes the collected subscriptions
        // follow this activity's lifecycle.
        autoDisposable.bindTo(lifecycle)

        // Pass the app's version name to Network
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // The version name reaches Network before the first request, which onResume triggers after
        // onCreate.
        Network.setAppVersion(packageInfo.versionName)

        val layoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = layoutManager

        findViewById<ImageView>(R.id.refreshButton).setOnClickListener { view ->
            onRefreshClick(view)
        }

        findViewById<ImageView>(R.id.settingsButton).setOnClickListener { view ->
            openSettings(view)
        }

        findViewById<ImageView>(R.id.shareButton).setOnClickListener { view ->
            shareAirQuality(view)
        }

        // The info card starts hidden and unclickable; onDataLoaded reveals it on the first load.
        findViewById<ConstraintLayout>(R.id.infoCard).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.infoCard).isClickable = false

        sendBroadcast(Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
        )

        // Show notification if app was opened from Firebase notification
        if (intent.hasExtra(FirebaseListenerService.getExtraKey())) {
            // The extra is present when the app was opened from a notification, and its text is
            // shown in a dialog.
            val message = intent.getStringExtra(FirebaseListenerService.getExtraKey())
            MaterialDialog(this)
                .title(R.string.label_notification)
                .message(text = message)
                .positiveButton(R.string.label_ok)
                .show()
        }

        // The token is requested only when Play services report SUCCESS. onFirebaseToken then
        // saves it, and SettingsActivity later reads it for push registration.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                onFirebaseToken(task)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops any pending location fix while paused; onResume requests a new one.
        locationDisposable?.dispose()
    }

    override fun onResume() {
        super.onResume()
        requestLocationUpdates()
    }
}

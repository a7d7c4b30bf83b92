package co.torvitia.nebuloapp.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import android.widget.RemoteViews

import androidx.core.content.res.ResourcesCompat

import co.torvitia.nebuloapp.Application
import co.torvitia.nebuloapp.R
import co.torvitia.nebuloapp.network.NearbyDataResponse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import network.Network

import app.extensions.TextBitmapFactory
import app.extensions.AppPreferencesKt.getRegistrationId
import app.extensions.AppPreferencesKt.isNotificationsEnabled
import app.extensions.PushUtilKt.registerPush

/**
 * Implementation of App Widget functionality.
 */
class WidgetProviderSmall : AppWidgetProvider() {

    private var pendingLoad: Disposable? = null
    /**
     * Tapping the widget broadcasts this action back to this provider (see buildBroadcastIntent),
     * and onReceive compares against it to start a refresh.
     */
    private val clickAction = "nebuloSmallClick"

    /**
     * Construct a full refresh of the widget.
     * @param context the Context in which the widget belongs to
     */
    private fun refreshWidget(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // This one RemoteViews carries the placeholders and, later, the results. Later steps
        // overwrite only the views they set, so the error paths leave the "--" data and
        // temperature and the good-weather background in place.
        val views = RemoteViews(context.packageName, R.layout.widget_layout_small)
        val thisWidget = ComponentName(context, WidgetProviderSmall::class.java)
        // Ids are looked up by component, so every placed instance of this provider is redrawn,
        // not only those named in the triggering broadcast.
        val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)

        // Create bitmap factory
        val bitmapFactory = TextBitmapFactory()

        // Initial Loading Bitmap
        views.setImageViewBitmap(R.id.widgetData,
                bitmapFactory.createTextBitmap(context,
                        "--",
                        ResourcesCompat.getFont(context, R.font.proximanova_light)!!,
                        context.resources.getColor(R.color.weather_good),
                        35F))
        views.setImageViewBitmap(R.id.widgetCity,
                bitmapFactory.createTextBitmap(context,
                        context.getString(R.string.widget_loading),
                        ResourcesCompat.getFont(context, R.font.proximanova_light)!!,
                        context.resources.getColor(R.color.result_name),
                        20F))
        views.setImageViewBitmap(R.id.widgetTemp,
                bitmapFactory.createTextBitmap(context,
                        "--°",
                        ResourcesCompat.getFont(context, R.font.proximanova_thin)!!,
                        context.resources.getColor(R.color.result_temp),
                        45F))
        views.setInt(R.id.widgetContainer, "setBackgroundColor", context.resources.getColor(R.color.weather_good_bg))
        views.setOnClickPendingIntent(R.id.widgetContainer, buildBroadcastIntent(context, clickAction))

        // Render Data
        for (widgetId in allWidgetIds) {
            // The placeholders are pushed before the location request so the widget shows a
            // loading state while it waits.
            appWidgetManager.updateAppWidget(widgetId, views)
        }

        // Load the data
        pendingLoad = Application.getRxLocation()
                ?.location()
                ?.lastLocation()
                ?.subscribe({ location: Location ->
                    requestNearbyData(views, bitmapFactory, context, allWidgetIds, appWidgetManager, location)
                }, { throwable: Throwable ->
                    showLocationError(views, bitmapFactory, context, allWidgetIds, appWidgetManager, throwable)
                })
    }

    /**
     * When we receive a location update, make a network request for the data.
     * @param views RemoteViews for the widget
     * @param bitmapFactory the bitmap factory that generates font bitmaps
     * @param context the context
     * @param allWidgetIds array of all active widget ids
     * @param appWidgetManager widget manager
     * @param location location
     */
    private fun requestNearbyData(views: RemoteViews, bitmapFactory: TextBitmapFactory, context: Context, allWidgetIds: IntArray, appWidgetManager: AppWidgetManager, location: Location) {
        // Both outcomes update only the ids captured in refreshWidget. A widget added after that
        // lookup is not drawn by this request.
        Network.nebuloService
                .getNearbyData(location.latitude, location.longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ nearbyCities: NearbyDataResponse ->
                    showNearbyData(views, bitmapFactory, context, allWidgetIds, appWidgetManager, nearbyCities)
                }, { throwable: Throwable ->
                    showNetworkError(views, bitmapFactory, context, allWidgetIds, appWidgetManager, throwable)
                })
    }

    /**
     * Parse out the data and show it on the widget.
     * @param views RemoteViews for the widget
     * @param bitmapFactory the bitmap factory that generates font bitmaps
     * @param context the context
     * @param allWidgetIds array of all active widget ids
     * @param appWidgetManager widget manager
     * @param nearbyCities the response data
     */
    private fun showNearbyData(views: RemoteViews, bitmapFactory: TextBitmapFactory, context: Context, allWidgetIds: IntArray, appWidgetManager: AppWidgetManager, nearbyCities: NearbyDataResponse) {
        // Convert data to bitmap
        nearbyCities.nearbyCities[0].apply {
            // Only the first entry of the response is shown. The same entry is passed to push
            // registration below.
            views.setImageViewBitmap(R.id.widgetCity,
                    bitmapFactory.createTextBitmap(context,
                            this.cityName,
                            ResourcesCompat.getFont(context, R.font.proximanova_light)!!,
                            context.resources.getColor(R.color.result_name),
                            20F))
            // The temperature is shown as given plus a degree sign, e.g. 21 becomes "21°".
            views.setImageViewBitmap(R.id.widgetTemp,
                    bitmapFactory.createTextBitmap(context,
                            this.temperature.toString() + "°",
                            ResourcesCompat.getFont(context, R.font.proximanova_light)!!,
                            context.resources.getColor(R.color.result_temp),
                            45F))

            val bgColor: Int
            val textColor: Int
            // 1 is moderate and 2 through 5 are hazardous. Any other code, including 0, negatives
            // and values above 5, falls back to the good colours used by the placeholder.
            when (this.advisoryCode) {
                1 -> {
                    bgColor = R.color.weather_moderate_bg
                    textColor = R.color.weather_moderate
                }
                in 2..5 -> {
                    bgColor = R.color.weather_hazardous_bg
                    textColor = R.color.weather_hazardous
                }
                else -> {
                    bgColor = R.color.weather_good_bg
                    textColor = R.color.weather_good
                }
            }
            // The background and the data text colour come from the same advisory code, so they
            // always change together.
            views.setInt(R.id.widgetContainer, "setBackgroundColor", context.resources.getColor(bgColor))
            views.setImageViewBitmap(R.id.widgetData,
                    bitmapFactory.createTextBitmap(context,
                            this.data.toString(),
                            ResourcesCompat.getFont(context, R.font.proximanova_light)!!,
                            context.resources.getColor(textColor),
                            35F))
        }

        // Render Data
        for (widgetId in allWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, views)
        }

        // Re-register for push when a registration id exists
        if (getRegistrationId(context) != null) {
            // The !! depends on getRegistrationId returning non-null again, as it just did in the
            // check.
            registerPush(context,
                    isNotificationsEnabled(context),
                    getRegistrationId(context)!!,
                    nearbyCities.nearbyCities[0])
        }
    }

    /**
     * Display network error in widget.
     * @param views RemoteViews for the widget
     * @param bitmapFactory the bitmap factory that generates font bitmaps
     * @param context the context
     * @param allWidgetIds array of all active widget ids
     * @param appWidgetManager widget manager
     * @param throwable the error
     */
    private fun showNetworkError(views: RemoteViews, bitmapFactory: TextBitmapFactory, context: Context, allWidgetIds: IntArray, appWidgetManager: AppWidgetManager, throwable: Throwable) {
        // Only the city label changes to the no-data text. The data, temperature and background
        // keep their loading state.
        Log.d(TAG, "Network error", throwable)
        views.setImageViewBitmap(R.id.widgetCity,
                bitmapFactory.createTextBitmap(context,
                        context.getString(R.string.status_no_data),
                        ResourcesCompat.getFont(context, R.font.proximanova_light)!!,
                        context.resources.getColor(R.color.result_name),
                        20F))

        // Render Data
        for (widgetId in allWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Display location error in widget.
     * @param views RemoteViews for the widget
     * @param bitmapFactory the bitmap factory that generates font bitmaps
     * @param context the context
     * @param allWidgetIds array of all active widget ids
     * @param appWidgetManager widget manager
     * @param throwable the error
     */
    private fun showLocationError(views: RemoteViews, bitmapFactory: TextBitmapFactory, context: Context, allWidgetIds: IntArray, appWidgetManager: AppWidgetManager, throwable: Throwable) {
        // A location failure means no network request is made, so the same partial no-data display
        // as a network error is shown.
        Log.d(TAG, "Location error", throwable)
        views.setImageViewBitmap(R.id.widgetCity,
                bitmapFactory.createTextBitmap(context,
                        context.getString(R.string.status_no_data),
                        ResourcesCompat.getFont(context, R.font.proximanova_light)!!,
                        context.resources.getColor(R.color.result_name),
                        20F))

        // Render Data
        for (widgetId in allWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Build the broadcast intent to this provider for RemoteViews
     * @param context the Context in which the the intent needs to move from
     * @param action an action string
     */
    protected fun buildBroadcastIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(context, WidgetProviderSmall::class.java)
        intent.action = action
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for every call
        // with this action. The intent carries no widget id, so a tap on any instance refreshes
        // all of them.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super routes the standard widget broadcasts, such as updates, to onUpdate. The click
        // action is not one of them and is handled below.
        super.onReceive(context, intent)
        if (intent.action == clickAction) {
            refreshWidget(context)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The ids passed in are replaced by all ids for this provider, so every instance gets the
        // click listener, not only those in this update.
        val allWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, WidgetProviderSmall::class.java))
        for (widgetId in allWidgetIds) {
            // Create Views
            val views = RemoteViews(context.packageName, R.layout.widget_layout_small)

            // Update click listener
            views.setOnClickPendingIntent(R.id.widgetContainer, buildBroadcastIntent(context, clickAction))
            appWidgetManager.updateAppWidget(widgetId, views)
        }

        // Call refresh
        refreshWidget(context)
    }

    companion object {

        private val TAG = "WidgetProviderSmall"
    }
}

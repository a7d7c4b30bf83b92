/*
 * Builds one RxLocation on the application when the process starts and keeps it in a static field;
 * getRxLocation returns null until onCreate has run.
 */
package co.torvitia.nebuloapp

import com.patloew.rxlocation.RxLocation

/**
 * Creates the location source that the main screen and the widget ask.
 */
class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        rxLocation = RxLocation(this)
    }

    companion object {
        private var rxLocation: RxLocation? = null

        fun getRxLocation(): RxLocation? = rxLocation
    }
}

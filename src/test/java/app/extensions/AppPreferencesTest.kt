/*
 * Exercises the preference helpers under Robolectric and relies on each test starting with empty
 * preferences. The notification and sound flags default to false and are stored in the settings
 * file, apart from the app file. A saved registration id counts only when it is non-empty and the
 * appVersion stored with it still matches. nearestData is kept as JSON and read back as a
 * NearbyData.
 */
package app.extensions

import app.extensions.AppPreferencesKt.getAppPreferences
import app.extensions.AppPreferencesKt.getNearestData
import app.extensions.AppPreferencesKt.getRegistrationId
import app.extensions.AppPreferencesKt.getSettingsPreferences
import app.extensions.AppPreferencesKt.isNotificationsEnabled
import app.extensions.AppPreferencesKt.isSoundsEnabled
import app.extensions.AppPreferencesKt.saveRegistrationId
import app.extensions.AppPreferencesKt.setNotificationsEnabled
import app.extensions.AppPreferencesKt.setSoundsEnabled
import co.torvitia.nebuloapp.TestHost.context
import co.torvitia.nebuloapp.model.NearbyData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {

    @Test
    fun settingsFlagsAreFalseUntilSetAndLiveInTheSettingsFile() {
        assertFalse(isNotificationsEnabled(context))
        assertFalse(isSoundsEnabled(context))
        setNotificationsEnabled(context, true)
        setSoundsEnabled(context, true)
        assertTrue(isNotificationsEnabled(context))
        assertTrue(getSettingsPreferences(context).getBoolean("sounds", false))
        assertFalse(getAppPreferences(context).contains("sounds"))
    }

    @Test
    fun registrationIdIsNullWhenEmptyOrSavedUnderAnotherVersion() {
        assertNull(getRegistrationId(context))
        saveRegistrationId(context, "")
        assertNull(getRegistrationId(context))
        saveRegistrationId(context, "token")
        assertEquals("token", getRegistrationId(context))
        // With the stored appVersion overwritten by 0, the saved id reads back as null, so
        // getRegistrationId drops the id when that stored value doesn't match.
        getAppPreferences(context).edit().putInt("appVersion", 0).commit()
        assertNull(getRegistrationId(context))
    }

    @Test
    fun nearestDataIsReadBackFromJson() {
        assertNull(getNearestData(context))
        // Each JSON key maps to the NearbyData property of the same name, so the equality check
        // covers all five values.
        getAppPreferences(context).edit().putString("nearestData",
            """{"id":3,"cityName":"Wroclaw","advisoryCode":1,"data":65,"temperature":4}""").commit()
        assertEquals(NearbyData(3, "Wroclaw", 1, 65, 4), getNearestData(context))
    }
}

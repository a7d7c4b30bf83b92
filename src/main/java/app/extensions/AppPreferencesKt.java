/*
 * Wraps two private SharedPreferences stores: one named after MainActivity's simple class name,
 * holding the push registration id, the app version saved with it, and cached "nearestData" JSON;
 * and one named by the preference_file_key string resource, holding the "notifications" and
 * "sounds" toggles. Readers and writers of the same key must use the same store, since each getter
 * opens its file by name on every call. saveRegistrationId and getRegistrationId depend on each
 * other: the saved version code is what lets the reader reject an id stored by a different build.
 */
package app.extensions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.IOException;

import co.torvitia.nebuloapp.R;
import co.torvitia.nebuloapp.activity.MainActivity;
import co.torvitia.nebuloapp.model.NearbyData;

import kotlin.jvm.internal.Intrinsics;
import network.Network;

public abstract class AppPreferencesKt {
    public static final SharedPreferences getAppPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        // The file name comes from the class's simple name, so renaming MainActivity would switch
        // to a new, empty store and lose the saved id and nearest data.
        SharedPreferences sharedPreferences = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(Mai…    Context.MODE_PRIVATE)");
        return sharedPreferences;
    }

    public static final int getAppVersion(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        try {
            // Passing flags 0 requests no extra package details; only versionCode is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app querying its own package name should always be found, so a failure is turned
            // into an unchecked exception instead of a value callers must handle.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static final SharedPreferences getSettingsPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(get…y), Context.MODE_PRIVATE)");
        return sharedPreferences;
    }

    public static final boolean isNotificationsEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        // Both toggles default to false, so a fresh install reports notifications and sounds as
        // off until a setter runs.
        return getSettingsPreferences(context).getBoolean("notifications", false);
    }

    public static final boolean isSoundsEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        return getSettingsPreferences(context).getBoolean("sounds", false);
    }

    public static final void setNotificationsEnabled(Context context, boolean enabled) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        SharedPreferences.Editor edit = getSettingsPreferences(context).edit();
        edit.putBoolean("notifications", enabled);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following isNotificationsEnabled sees the new value.
        edit.apply();
    }

    public static final void setSoundsEnabled(Context context, boolean enabled) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        SharedPreferences.Editor edit = getSettingsPreferences(context).edit();
        edit.putBoolean("sounds", enabled);
        edit.apply();
    }

    public static final void saveRegistrationId(Context context, String registrationId) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        SharedPreferences.Editor edit = getAppPreferences(context).edit();
        edit.putString("registration_id", registrationId);
        // The current version code is stored with the id so getRegistrationId can reject an id
        // saved by another build.
        edit.putInt("appVersion", getAppVersion(context));
        edit.apply();
    }

    public static final String getRegistrationId(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        SharedPreferences appPreferences = getAppPreferences(context);
        // A null or empty stored value both mean no registration, and the method reports either as
        // null rather than "".
        String string = appPreferences.getString("registration_id", "");
        if (string == null || string.length() == 0) {
            return null;
        }
        // A stored id from another app version is treated as missing
        if (appPreferences.getInt("appVersion", Integer.MIN_VALUE) != getAppVersion(context)) {
            return null;
        }
        return string;
    }

    public static final NearbyData getNearestData(Context context) throws IOException {
        Intrinsics.checkNotNullParameter(context, "<this>");
        // Nothing stored, or an empty string, returns null without touching the JSON parser.
        String string = getAppPreferences(context).getString("nearestData", "");
        if (!(string == null || string.length() == 0)) {
            // Moshi's fromJson throws IOException on malformed JSON, which this method passes on
            // through its throws clause.
            return Network.INSTANCE.getMoshi().adapter(NearbyData.class).fromJson(string);
        }
        return null;
    }
}

/*
 * Sends the device's push token and chosen location to the backend through Network's service
 * object. The request runs on RxJava's io scheduler and its result is delivered on the Android
 * main thread, where both success and failure are only written to the debug log. The returned
 * Disposable is the caller's only handle for cancelling the call.
 */
package app.extensions;

import android.content.Context;
import android.util.Log;

import co.torvitia.nebuloapp.model.NearbyData;
import co.torvitia.nebuloapp.network.RegisterPushPayload;
import co.torvitia.nebuloapp.network.RegisterPushResponse;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import network.Network;

import kotlin.jvm.internal.Intrinsics;

public abstract class PushUtilKt {

    private static final void logRegistrationError(Throwable error) {
        // Errors stop here: nothing is retried or rethrown, so a failed registration is visible
        // only in the log.
        Log.d("PushUtil", "Push registration error: " + error);
    }

    private static final void logRegistrationSuccess(RegisterPushResponse registerPushResponse) {
        Log.d("PushUtil", "Push registration: " + registerPushResponse.getResult());
    }

    public static final Disposable registerPush(Context context, boolean pushEnabled, String pushToken, NearbyData nearestData) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(pushToken, "pushToken");
        Intrinsics.checkNotNullParameter(nearestData, "nearestData");
        // nearestData must be non-null even when push is off, because its city name is always
        // logged and its id is read when push is on.
        Log.d("PushUtil", "Push registration start, nearest: '" + nearestData.getCityName() + "', isPushEnabled = " + pushEnabled);
        // Without push enabled the registration is sent with -1 instead of the nearest location id
        return Network.INSTANCE.getNebuloService().registerPush(new RegisterPushPayload(pushToken, "Android", pushEnabled ? nearestData.getId() : -1)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> logRegistrationSuccess(response), error -> logRegistrationError(error));
    }

}

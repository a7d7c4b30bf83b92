/*
 * Reads a cached sign-in account from the "com.google.android.gms.signin" preferences file. A
 * single instance per process is created lazily under a static lock from the application context,
 * so passing an Activity does not keep that Activity alive. Lookup takes two steps: the
 * "defaultGoogleSignInAccount" entry gives an account id, and the JSON stored under
 * "googleSignInAccount:<id>" is passed to GoogleSignInAccount.zab. Each preference read is
 * serialised by a per-instance lock.
 */
package auth.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInCache
{
    private static final Lock STATIC_LOCK = new ReentrantLock();
    private static SignInCache instance;
    private final SharedPreferences preferences;
    private final Lock lock;

    SignInCache(final Context applicationContext) {
        this.lock = new ReentrantLock();
        this.preferences = applicationContext.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    private static final String buildKey(final String prefix, final String value) {
        // String.valueOf makes a null value count as "null", so the capacity calculation cannot
        // throw; example: ("googleSignInAccount", "42") builds "googleSignInAccount:42".
        final int length = String.valueOf(value).length();
        final StringBuilder sb = new StringBuilder(prefix.length() + 1 + length);
        sb.append(prefix);
        sb.append(":");
        sb.append(value);
        return sb.toString();
    }

    public static SignInCache getInstance(final Context context) {
        Preconditions.checkNotNull(context);
        SignInCache.STATIC_LOCK.lock();
        try {
            // The check runs while the lock is held, so concurrent first calls create only one
            // instance.
            if (SignInCache.instance == null) {
                SignInCache.instance = new SignInCache(context.getApplicationContext());
            }
            return SignInCache.instance;
        }
        finally {
            SignInCache.STATIC_LOCK.unlock();
        }
    }

    public GoogleSignInAccount getSignInAccount() {
        GoogleSignInAccount account = null;
        final String accountId = this.readString("defaultGoogleSignInAccount");
        // A missing or empty default id returns null without a second read.
        if (!TextUtils.isEmpty(accountId)) {
            final String accountJson = this.readString(buildKey("googleSignInAccount", accountId));
            if (accountJson != null) {
                try {
                    // If the stored JSON is malformed, the JSONException is swallowed and the
                    // method returns null, the same result as a missing entry.
                    account = GoogleSignInAccount.zab(accountJson);
                }
                catch (JSONException ex) {}
            }
            return account;
        }
        return null;
    }

    protected final String readString(final String key) {
        this.lock.lock();
        try {
            return this.preferences.getString(key, null);
        }
        finally {
            this.lock.unlock();
        }
    }
}

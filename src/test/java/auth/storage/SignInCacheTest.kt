/*
 * Checks that SignInCache returns one instance for both an activity context and the application
 * context. The account is read from the sign-in preferences, where the default id names a second
 * entry holding the account JSON. A missing or unparsable entry gives null, and the entry is read
 * again on every access, as the rewritten entry shows.
 */
package auth.storage

import co.torvitia.nebuloapp.TestHost.context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInCacheTest {

    @Test
    fun accountIsReadUnderTheDefaultIdAndNullWhenAbsentOrUnparsable() {
        val cache = SignInCache.getInstance(context)
        assertSame(cache, SignInCache.getInstance(context.applicationContext))
        assertNull(cache.signInAccount)

        val preferences = context.getSharedPreferences("com.google.android.gms.signin", 0)
        preferences.edit().putString("defaultGoogleSignInAccount", "42")
            .putString("googleSignInAccount:42", """{"id":"42","email":"ada@example.com","expirationTime":"4102444800",
                "obfuscatedIdentifier":"o42","grantedScopes":["email"]}""").commit()
        assertEquals("ada@example.com", cache.signInAccount!!.email)

        preferences.edit().putString("googleSignInAccount:42", "{not json").commit()
        assertNull(cache.signInAccount)
    }
}

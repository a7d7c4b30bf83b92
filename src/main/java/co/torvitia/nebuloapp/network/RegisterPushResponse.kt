/*
 * Holds the result string that the push registration call answers with.
 */
package co.torvitia.nebuloapp.network

data class RegisterPushResponse(val result: String)

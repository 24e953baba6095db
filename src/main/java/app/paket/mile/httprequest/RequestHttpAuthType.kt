/*
 * Enumerates HTTP auth types, each pairing a display label with a prefix; only Basic Auth exists.
 */
package app.paket.mile.httprequest

enum class RequestHttpAuthType(val text: String, val prefix: String) {
    BASIC_AUTH(text = "Basic Auth", prefix = "Basic");
}

/*
 * Lists failure codes; its only value is UNAUTHENTICATED.
 */
package app.paket.mile.tools

enum class FailedCode {

    UNAUTHENTICATED

}

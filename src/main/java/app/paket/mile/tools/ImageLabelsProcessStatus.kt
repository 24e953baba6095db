/*
 * Result of an image label process: valid, failed or canceled.
 */
package app.paket.mile.tools

enum class ImageLabelsProcessStatus {
    VALID,
    FAILED,
    CANCELED
}

/*
 * Data class bundling four byte arrays: decodedValue, iv, ciphertext and hmac.
 */
package app.paket.mile.pojo

data class PojoEncryptedText(
    val decodedValue: ByteArray,
    val iv: ByteArray,
    val ciphertext: ByteArray,
    val hmac: ByteArray
)

/*
 * Splits, checks and decrypts payloads laid out as a 16-byte IV, then ciphertext, then a 32-byte
 * HMAC-SHA256 tag. parseEncryptedText cuts the decoded bytes into those three parts,
 * verifyHmacSha256 recomputes a tag and compares it with the given one, and decryptAes turns
 * ciphertext back into text. The object keeps no state between calls. Callers choose which bytes
 * the tag covers and supply the keys.
 */
package app.sync

import android.util.Base64
import app.paket.mile.pojo.PojoEncryptedText
import java.nio.charset.Charset
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoHelper {

    fun toHexString(bytes: ByteArray): String {
        val hex = "0123456789abcdef".toCharArray()
        val sb = StringBuffer()
        for (b in bytes) {
            // The high nibble is masked and then shifted down, so even a negative byte such as
            // 0xAB (-85) indexes 10 and then 11 and gives "ab". Each byte becomes exactly two
            // chars.
            sb.append(hex[b.toInt() and 0xf0 shr 4])
            sb.append(hex[b.toInt() and 0x0f])
        }
        return sb.toString()
    }

    fun decryptAes(algorithm: String, key: ByteArray, iv: ByteArray, ciphertext: ByteArray): String {
        try {
            // Only the first 16 bytes of key are used. The key type is the part of algorithm
            // before the first slash, for example "AES" from "AES/CBC/PKCS5Padding". Any failure,
            // including a bad key, IV or padding, is rethrown wrapped in a RuntimeException.
            val keySpec = SecretKeySpec(key.take(16).toByteArray(), algorithm.substringBefore('/'))
            val cipher = Cipher.getInstance(algorithm)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(iv))
            // The plaintext bytes are turned into a String with the platform default charset.
            return String(cipher.doFinal(ciphertext))
        } catch (e: Exception) {
            throw RuntimeException("Could not run decryption", e)
        }
    }

    fun parseEncryptedText(encryptedText: String, isBase64 : Boolean = true) : PojoEncryptedText? {
        val value = if (isBase64){
            Base64.decode(encryptedText.toByteArray(), Base64.DEFAULT)
        }else {
            encryptedText.toByteArray()
        }

        val totalSize = value.size
        // More than 48 bytes are needed, so at least one ciphertext byte sits between the 16 IV
        // bytes and the 32 tag bytes. For 80 bytes the split is IV 0..15, ciphertext 16..47 and
        // tag 48..79. Shorter input returns null.
        if (totalSize > 48) {
            val hmacStartIndex  = totalSize - 32
            val iv              = value.take(16).toByteArray()
            val cipherText      = value.sliceArray(16 until hmacStartIndex)
            val hmac            = value.sliceArray(hmacStartIndex until totalSize)
            return PojoEncryptedText(
                decodedValue = value,
                iv = iv,
                ciphertext = cipherText,
                hmac = hmac
            )
        }
        return null
    }

    fun hmacSha256Hex(keyString: String, dataString: String): String {
        // Both strings are UTF-8 encoded, and the 32-byte MAC comes back as 64 lowercase hex
        // chars.
        return toHexString(hmacSha256(keyString.toByteArray(Charset.forName("UTF8")), dataString.toByteArray(Charset.forName("UTF8"))))
    }

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key, mac.algorithm))
            return mac.doFinal(data)

        } catch (e: Exception) {
            throw RuntimeException("Could not run HMAC SHA256", e)
        }
    }

    fun verifyHmacSha256(key: ByteArray, data: ByteArray, hmac: ByteArray): Boolean {
        // The tag is recomputed over data with key. A tag of another length, or any differing
        // byte, gives false.
        return MessageDigest.isEqual(hmac, hmacSha256(key, data))
    }
}

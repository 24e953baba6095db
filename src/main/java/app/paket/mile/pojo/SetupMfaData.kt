/*
 * Holds nullable secret and qr_code values, and Jackson skips unknown JSON properties.
 */
package app.paket.mile.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class SetupMfaData(
    val secret: String? = null,
    val qr_code: String? = null
)

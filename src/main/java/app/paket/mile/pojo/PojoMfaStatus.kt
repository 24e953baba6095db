/*
 * Immutable MFA status with a false default status and optional data.
 */
package app.paket.mile.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Jackson skips JSON properties not matched here instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class PojoMfaStatus(
    val status: Boolean = false,
    val data: MfaData? = null
)

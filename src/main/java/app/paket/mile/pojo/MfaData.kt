package app.paket.mile.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * MFA (Multi-Factor Authentication) data pojo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MfaData(
    val mfa_enabled: Boolean? = null,
    val mfa_type: String? = null,
    val mfa_required: Boolean = false,
    val setup_completed: Boolean = false,
    val enabled_at: String? = null
)

/*
 * Response wrapper for MFA setup; Jackson skips unknown JSON properties.
 */
package app.paket.mile.pojo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class PojoSetupMfa(
    val status: Boolean = false,
    val data: SetupMfaData? = null
)

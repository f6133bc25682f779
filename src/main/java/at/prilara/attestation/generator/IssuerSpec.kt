package at.prilara.attestation.generator

import at.prilara.attestation.android.AttestationKeyDescription
import kotlinx.serialization.Serializable
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant

/**
 * Defines the parameters of an issuer.
 *
 * @property securityLevel the [AttestationKeyDescription.SecurityLevel] to embed in the attestation.
 * @property root the root specification; may be null.
 * @property issuedAt issuance time.
 * @property validity validity period.
 */
@Serializable
public data class IssuerSpec (
    val provisioning: Provisioning = Provisioning.FACTORY,

    @Serializable(with = SecurityLevelAsName::class)
    val securityLevel: AttestationKeyDescription.SecurityLevel = AttestationKeyDescription.SecurityLevel.TRUSTED_ENVIRONMENT,
    val root: RootSpec? = null,
    @Serializable(with = InstantAsIso8601::class)
    val issuedAt: Instant = Clock.System.now(),
    @Serializable(with = DurationAsIso8601::class)
    val validity: Duration = 365.days,
)

package at.prilara.attestation.generator

import at.prilara.attestation.android.AttestationKeyDescription
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.*
import kotlinx.serialization.encoding.*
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

public enum class Provisioning { FACTORY }

/**
 * The object has no fields, so a present root and a null root are the only two cases.
 */
@Serializable
public data object RootSpec

/** Serializes a [T] as text. */
public sealed class AsText<T : Any>(private val encode: (T) -> String, private val decode: (String) -> T) : KSerializer<T> {
    /**
     * Each object's own qualified name becomes the serial name, so every subclass gets a distinct
     * descriptor. The non-null assertion holds because every subclass shown is a named top-level
     * object.
     */
    override val descriptor = PrimitiveSerialDescriptor(this::class.qualifiedName!!, PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(encode(value))
    /**
     * A parse failure in decode propagates out of deserialization.
     */
    override fun deserialize(decoder: Decoder): T = decode(decoder.decodeString())
}

/**
 * Stored by constant name, not ordinal, so reordering the enum keeps old data readable. An unknown
 * name makes valueOf throw IllegalArgumentException.
 */
public object SecurityLevelAsName :
    AsText<AttestationKeyDescription.SecurityLevel>({ it.name }, AttestationKeyDescription.SecurityLevel::valueOf)

/** As in `2026-01-02T03:04:05Z`. */
public object InstantAsIso8601 : AsText<Instant>(Instant::toString, Instant::parse)

/** As in `PT48H`. */
public object DurationAsIso8601 : AsText<Duration>(Duration::toIsoString, Duration::parseIsoString)

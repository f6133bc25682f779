package at.prilara.attestation.supreme

import at.prilara.signum.indispensable.asn1.Asn1Sequence
import at.prilara.signum.indispensable.asn1.encoding.Asn1

fun AttestedAttributes.parsedAttributesBy(challenge: AttestationChallenge): List<Any>? =
    parsedAttributesBy(challenge.toBeAttestedAttributes?.attributes)

fun List<Any>.toSequence(): Asn1Sequence = Asn1.Sequence {
    forEachIndexed { index, value ->
        +ExplicitlyTagged(index.toULong()) {
            +value.type.asn1Encoder.invoke(value)
        }
    }
}

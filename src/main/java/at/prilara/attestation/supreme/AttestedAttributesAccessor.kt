package at.prilara.attestation.supreme

import at.prilara.signum.indispensable.pki.TbsCertificationRequest
import org.ietf.jgss.Oid

/** A challenge; its proof carries [toBeAttestedAttributes], if any. */
data class AttestationChallenge(val toBeAttestedAttributes: ToBeAttestedAttributes? = null) {
    /** CSR attribute [oid] holds the values of [attributes] in order. */
    data class ToBeAttestedAttributes(val oid: Oid, val attributes: List<Attribute>)

    data class Attribute(val name: String, val type: AttestedValueType)
}

data class AttestationProof(val tbsCsr: TbsCertificationRequest)

context(challenge: AttestationChallenge)
/**
 * An empty map when the challenge requests no attributes.
 */
val AttestationProof.attestedAttributes: Map<String, Any>
    get() {
        //the CSR signature is not checked here
        return challenge.toBeAttestedAttributes?.let {
            // Names become map keys, where duplicates would overwrite each other.
            require(it.attributes.map { it.name }.distinct().size == it.attributes.size) { "Attested attribute names must be distinct" }
            // Throws if the CSR has zero or several attributes with this oid, or if its values do
            // not parse.
            val values = requireNotNull(
                AttestedAttributes(tbsCsr.attributes.single { attr -> attr.oid == it.oid }.value.single().asSequence())
                    .parsedAttributesBy(it.attributes)
            )
            it.attributes.mapIndexed { index, attribute -> attribute.name to values[index] }.toMap()
        } ?: mapOf()
    }

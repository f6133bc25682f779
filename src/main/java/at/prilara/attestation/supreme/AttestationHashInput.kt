/*
 * Models the ASN.1 structure that is hashed for attestation: a version, a subject name and a
 * context-specific [0] set of CSR attributes. A secondary constructor folds X.509 extensions into
 * a single extensionRequest attribute. encodeToTlv and the companion's doDecode write and read the
 * same three-element sequence. toTbsCsr adds a public key and a proof attribute to build a
 * certification request, sorting the attributes with canonicalized so their order matches DER SET
 * OF.
 */
package at.prilara.attestation.supreme

import at.prilara.signum.indispensable.CryptoPublicKey
import at.prilara.signum.indispensable.asn1.Asn1Decodable
import at.prilara.signum.indispensable.asn1.Asn1Element.Tag.Template.Companion.withClass
import at.prilara.signum.indispensable.asn1.Asn1Encodable
import at.prilara.signum.indispensable.asn1.Asn1Sequence
import at.prilara.signum.indispensable.asn1.Asn1StructuralException
import at.prilara.signum.indispensable.asn1.KnownOIDs
import at.prilara.signum.indispensable.asn1.TagClass
import at.prilara.signum.indispensable.asn1.decodeRethrowing
import at.prilara.signum.indispensable.asn1.encoding.Asn1
import at.prilara.signum.indispensable.asn1.extensionRequest
import at.prilara.signum.indispensable.asn1.encoding.decodeToInt
import at.prilara.signum.indispensable.pki.Pkcs10CertificationRequestAttribute
import at.prilara.signum.indispensable.pki.RelativeDistinguishedName
import at.prilara.signum.indispensable.pki.TbsCertificationRequest
import at.prilara.signum.indispensable.pki.X509CertificateExtension
import java.util.Arrays

/**
 * Canonical hashable structure:
 *
 * ```asn1
 * AttestationHashInput ::= SEQUENCE {
 *   version INTEGER,
 *   subjectName SEQUENCE OF RelativeDistinguishedName,
 *   attributes [0] IMPLICIT SetOfAttributes,
 * }
 *
 * SetOfAttributes ::= SET OF CertificationRequestAttribute
 * ```
 */
data class AttestationHashInput
internal constructor(
    val version: Int = 0,
    val subjectName: List<RelativeDistinguishedName>,
    val attributes: List<Pkcs10CertificationRequestAttribute> = listOf(),
) : Asn1Encodable<Asn1Sequence> {

    // When extensions is empty, attributes pass through unchanged; otherwise one extensionRequest
    // attribute holding every extension in a SEQUENCE is appended after them, so two extensions
    // give attributes.size + 1 entries.
    internal constructor(
        subjectName: List<RelativeDistinguishedName>,
        extensions: List<X509CertificateExtension> = listOf(),
        version: Int = 0,
        attributes: List<Pkcs10CertificationRequestAttribute> = listOf(),
    ) : this(
        version = version,
        subjectName = subjectName,
        attributes = if (extensions.isEmpty()) attributes else
            attributes + Pkcs10CertificationRequestAttribute(
                KnownOIDs.extensionRequest,
                Asn1.Sequence { extensions.forEach { +it } },
            ),
    )

    // Attributes are written in list order, and the [0] implicit tag replaces the SET tag, which
    // doDecode then checks for.
    override fun encodeToTlv(): Asn1Sequence = Asn1.Sequence {
        +Asn1.Int(version)
        +Asn1.Sequence { subjectName.forEach { +it } }
        +Asn1.SetOf { attributes.forEach { +it } }.withImplicitTag(0uL withClass TagClass.CONTEXT_SPECIFIC)
    }

    fun toTbsCsr(publicKey: CryptoPublicKey, proof: Pkcs10CertificationRequestAttribute) = run {
        // Rejects a proof whose OID already appears, so the request never carries two attributes
        // with that OID.
        require(attributes.none { it.oid == proof.oid }) {
            "Attestation proof attribute already present for OID ${proof.oid}"
        }

        // The proof joins the attributes and the combined list is reordered by unsigned comparison
        // of each attribute's DER bytes, so the request's order can differ from this object's
        // list.
        TbsCertificationRequest(
            version,
            subjectName,
            publicKey,
            canonicalized(attributes + proof),
        )
    }

    companion object : Asn1Decodable<Asn1Sequence, AttestationHashInput> {
        override fun doDecode(src: Asn1Sequence): AttestationHashInput = src.decodeRethrowing {
            val version = next().asPrimitive().decodeToInt()
            val name = next().asSequence().map {
                RelativeDistinguishedName.decodeFromTlv(it.asSet())
            }

            val attributesAsn1 = next().asStructure()
            // Only the tag number and class are checked, so a tag other than context-specific 0
            // fails here.
            if (attributesAsn1.tag.tagValue != 0uL || attributesAsn1.tag.tagClass != TagClass.CONTEXT_SPECIFIC)
                throw Asn1StructuralException("Expected implicitly tagged TBS CSR attributes at [0]")
            val attributes = attributesAsn1.map { Pkcs10CertificationRequestAttribute.decodeFromTlv(it.asSequence()) }
            // A fourth element fails decoding instead of being ignored.
            if (hasNext()) throw Asn1StructuralException("Superfluous structure in attestation hash input")

            AttestationHashInput(version, name, attributes)
        }
    }
}

/** The [attributes] in DER SET OF order. */
internal fun canonicalized(attributes: List<Pkcs10CertificationRequestAttribute>) =
    attributes.sortedWith { a, b -> Arrays.compareUnsigned(a.encodeToDer(), b.encodeToDer()) }

// Stand-in for the signum library.
package at.prilara.signum.indispensable.pki

import at.prilara.signum.indispensable.CryptoPublicKey
import at.prilara.signum.indispensable.asn1.*
import at.prilara.signum.indispensable.asn1.Asn1Element.Tag
import at.prilara.signum.indispensable.asn1.encoding.Asn1
import org.ietf.jgss.Oid

class Pkcs10CertificationRequestAttribute(val oid: Oid, val value: List<Asn1Element>) : Asn1Encodable<Asn1Sequence> {
    constructor(oid: Oid, value: Asn1Element) : this(oid, listOf(value))

    override fun encodeToTlv() = Asn1.Sequence {
        +oid.encodeToTlv()
        +Asn1.SetOf { value.forEach { +it } }
    }

    companion object : Asn1Decodable<Asn1Sequence, Pkcs10CertificationRequestAttribute> {
        override fun doDecode(src: Asn1Sequence) = src.decodeRethrowing {
            Pkcs10CertificationRequestAttribute(Oid(next().asPrimitive().derEncoded), next().asSet().toList())
        }
    }
}

class RelativeDistinguishedName(val attrsAndValues: List<Asn1Element>) : Asn1Encodable<Asn1Set> {
    override fun encodeToTlv() = Asn1.SetOf { attrsAndValues.forEach { +it } }

    companion object : Asn1Decodable<Asn1Set, RelativeDistinguishedName> {
        override fun doDecode(src: Asn1Set) = RelativeDistinguishedName(src.toList())
    }
}

class X509CertificateExtension(val oid: Oid, val value: ByteArray, val critical: Boolean = false) : Asn1Encodable<Asn1Sequence> {
    override fun encodeToTlv() = Asn1.Sequence {
        +oid.encodeToTlv()
        if (critical) +Asn1Primitive(Tag(1u), byteArrayOf(-1))
        +Asn1Primitive(Tag(4u), value)
    }
}

/**
 * In this stub the request only holds its fields and has no ASN.1 encoding or decoding, unlike the
 * library class, which is Asn1Encodable.
 */
class TbsCertificationRequest(
    val version: Int, val subjectName: List<RelativeDistinguishedName>,
    val publicKey: CryptoPublicKey, val attributes: List<Pkcs10CertificationRequestAttribute>,
)

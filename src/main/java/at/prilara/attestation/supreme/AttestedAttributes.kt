/*
 * Encodes a list of String and Int values as an ASN.1 SEQUENCE in which each value sits inside an
 * explicit context-specific tag equal to its index. It decodes such a sequence back using a
 * caller-supplied list of expected types. The `type` property picks the enum entry for a runtime
 * value, and that entry holds the matching encoder and decoder lambdas. Decoding returns null
 * instead of throwing.
 */
package at.prilara.attestation.supreme

import at.prilara.signum.indispensable.asn1.*
import at.prilara.signum.indispensable.asn1.Asn1Sequence
import at.prilara.signum.indispensable.asn1.encoding.Asn1
import at.prilara.signum.indispensable.asn1.encoding.decodeToInt

/**
 * Universal tag 12 is ASN.1 UTF8String; the STRING decoder rejects any other tag.
 */
private val UTF8_STRING = Asn1Element.Tag(12u)

/** The types of attested values, with their ASN.1 encoding. */
enum class AttestedValueType(val asn1Encoder: (Any) -> Asn1Element, internal val asn1Decoder: (Asn1Primitive) -> Any) {
    STRING({ Asn1Primitive(UTF8_STRING, (it as String).encodeToByteArray()) },
        { require(it.tag == UTF8_STRING); it.content.decodeToString() }),
    INT({ Asn1.Int(it as Int) }, { it.decodeToInt() }),
}

/**
 * Only String and Int are accepted, so toSequence throws on a Long or Boolean element.
 */
val Any.type
    get() = when (this) {
        is String -> AttestedValueType.STRING
        is Int -> AttestedValueType.INT
        else -> throw IllegalArgumentException("Unsupported attested value ${this::class}")
    }

/** Values as [toSequence] writes them: each as `[index]` EXPLICIT. */
class AttestedAttributes(val sequence: Asn1Sequence) {
    /** The values read as [attributes]; null if not given or not matching. */
    fun parsedAttributesBy(attributes: List<AttestationChallenge.Attribute>?): List<Any>? {
        // A count mismatch returns null before any element is decoded.
        if (attributes == null || attributes.size != sequence.count()) return null
        return runCatching {
            sequence.mapIndexed { index, element ->
                require(element.tag == Asn1Element.Tag(index.toULong(), TagClass.CONTEXT_SPECIFIC))
                // The decoder comes from the expected attribute type, not from the element; a
                // wrapper without exactly one inner primitive throws, and runCatching turns that
                // into null.
                attributes[index].type.asn1Decoder(element.asStructure().single().asPrimitive())
            }
        }.getOrNull()
    }
}

fun AttestedAttributes.parsedAttributesBy(challenge: AttestationChallenge): List<Any>? =
    parsedAttributesBy(challenge.toBeAttestedAttributes?.attributes)

/**
 * For example, listOf("a", 5) becomes SEQUENCE { [0] { UTF8String "a" }, [1] { INTEGER 5 } }.
 */
fun List<Any>.toSequence(): Asn1Sequence = Asn1.Sequence {
    forEachIndexed { index, value ->
        +ExplicitlyTagged(index.toULong()) {
            +value.type.asn1Encoder(value)
        }
    }
}

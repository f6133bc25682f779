// Stand-in for the signum library.
package at.prilara.signum.indispensable.asn1

import org.ietf.jgss.Oid

enum class TagClass(internal val bits: Int) { UNIVERSAL(0), CONTEXT_SPECIFIC(0x80) }

sealed class Asn1Element(val tag: Tag) {
    data class Tag(val tagValue: ULong, val tagClass: TagClass = TagClass.UNIVERSAL) {
        class Template {
            companion object {
                infix fun ULong.withClass(tagClass: TagClass) = Tag(this, tagClass)
            }
        }
    }

    abstract val content: ByteArray

    internal val derEncoded: ByteArray
        get() {
            val size = content.size
            val length = if (size < 128) byteArrayOf(size.toByte()) else
                size.toBigInteger().toByteArray().dropWhile { it == 0.toByte() }
                    .let { byteArrayOf((0x80 + it.size).toByte()) + it }
            val constructed = if (this is Asn1Structure) 0x20 else 0
            // The tag number is added straight into the single identifier byte, so this stub
            // encodes only tag numbers below 31 correctly. DER writes larger numbers in a
            // multi-byte form, which this stub never produces.
            return byteArrayOf((tag.tagClass.bits + constructed + tag.tagValue.toInt()).toByte()) + length + content
        }

    private inline fun <reified T> cast() = this as? T ?: throw Asn1StructuralException("Unexpected $tag")
    fun asPrimitive() = cast<Asn1Primitive>()
    fun asStructure() = cast<Asn1Structure>()
    fun asSequence() = cast<Asn1Sequence>()
    fun asSet() = cast<Asn1Set>()

    fun withImplicitTag(tag: Tag) = Asn1Structure(tag, asStructure().toList())
}

class Asn1Primitive(tag: Tag, override val content: ByteArray) : Asn1Element(tag)

open class Asn1Structure(tag: Tag, children: List<Asn1Element>) : Asn1Element(tag), Iterable<Asn1Element> by children {
    override val content get() = fold(byteArrayOf()) { acc, child -> acc + child.derEncoded }
}

class Asn1Sequence(children: List<Asn1Element>) : Asn1Structure(Tag(16u), children)
class Asn1Set(children: List<Asn1Element>) : Asn1Structure(Tag(17u), children)

class Asn1StructuralException(message: String) : Exception(message)

interface Asn1Encodable<A : Asn1Element> {
    fun encodeToTlv(): A
    fun encodeToDer() = encodeToTlv().derEncoded
}

interface Asn1Decodable<A : Asn1Element, T> {
    fun doDecode(src: A): T
    fun decodeFromTlv(src: A) = doDecode(src)
}

fun <T> Asn1Structure.decodeRethrowing(block: Iterator<Asn1Element>.() -> T): T = try {
    iterator().block()
} catch (e: Exception) {
    throw e as? Asn1StructuralException ?: Asn1StructuralException(e.toString())
}

object KnownOIDs

val KnownOIDs.extensionRequest get() = Oid("1.2.840.113549.1.9.14")

internal fun Oid.encodeToTlv() = der.let {
    Asn1Primitive(Asn1Element.Tag(6u), it.copyOfRange(if (it[1] < 0) it[1] + 130 else 2, it.size))
}

// Stand-in for the signum library.
package at.prilara.signum.indispensable.asn1.encoding

import at.prilara.signum.indispensable.asn1.*
import at.prilara.signum.indispensable.asn1.Asn1Element.Tag
import java.math.BigInteger
import java.util.Arrays

private val INTEGER = Tag(2u)

object Asn1 {
    class Builder {
        internal val elements = mutableListOf<Asn1Element>()

        operator fun Asn1Element.unaryPlus() = elements.add(this)
        operator fun Asn1Encodable<*>.unaryPlus() = elements.add(encodeToTlv())

        fun ExplicitlyTagged(tagValue: ULong, init: Builder.() -> Unit) =
            Asn1Structure(Tag(tagValue, TagClass.CONTEXT_SPECIFIC), Builder().apply(init).elements)
    }

    fun Sequence(init: Builder.() -> Unit) = Asn1Sequence(Builder().apply(init).elements)

    fun SetOf(init: Builder.() -> Unit) =
        Asn1Set(Builder().apply(init).elements.sortedWith { a, b -> Arrays.compareUnsigned(a.derEncoded, b.derEncoded) })

    fun Int(value: Int) = Asn1Primitive(INTEGER, value.toBigInteger().toByteArray())
}

fun Asn1Primitive.decodeToInt(): Int {
    if (tag != INTEGER) throw Asn1StructuralException("Not an INTEGER")
    return BigInteger(content).intValueExact()
}

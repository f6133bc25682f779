/*
 * Serializes BitLength as a single integer holding its bit count, converting between the unsigned
 * bits and a signed Int.
 */
package at.prilara.attestation.supreme

import at.prilara.signum.indispensable.misc.BitLength
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object BitLengthSerializer : KSerializer<BitLength> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("BitLength", PrimitiveKind.INT)


    override fun deserialize(decoder: Decoder): BitLength =
        BitLength(decoder.decodeInt().toUInt())

    /**
     * A bit count above Int.MAX_VALUE becomes negative through toInt, and deserialize's toUInt
     * restores it, so the round trip keeps the value.
     */
    override fun serialize(
        encoder: Encoder, value: BitLength
    ) = encoder.encodeInt(value.bits.toInt())

}

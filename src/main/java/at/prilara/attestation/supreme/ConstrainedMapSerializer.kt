package at.prilara.attestation.supreme

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes string-keyed maps whose values are handled by [ConstrainedValueSerializer],
 * by delegating to a lazily created map serializer.
 */
internal object ConstrainedMapSerializer : KSerializer<Map<String, Any>> {
    override val descriptor: SerialDescriptor
        get() = delegate.descriptor

    private val delegate: KSerializer<Map<String, Any>> by lazy {
        MapSerializer(String.serializer(), ConstrainedValueSerializer)
    }

    override fun deserialize(decoder: Decoder): Map<String, Any> {
        return delegate.deserialize(decoder)
    }

    override fun serialize(
        encoder: Encoder, value: Map<String, Any>
    ) = delegate.serialize(encoder, value)
}

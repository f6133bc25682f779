/*
 * Converts string-keyed maps, possibly nested, whose values are strings, booleans or numbers, to
 * and from JSON. The map serializer hands all work to a kotlinx MapSerializer whose value
 * serializer is ConstrainedValueSerializer. For nested maps, ConstrainedValueSerializer calls back
 * into ConstrainedMapSerializer. Deserializing requires a JSON decoder.
 */
package at.prilara.attestation.supreme

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.*

/**
 * Serializes string-keyed maps whose values are handled by [ConstrainedValueSerializer],
 * by delegating to a lazily created map serializer.
 */
internal object ConstrainedMapSerializer : KSerializer<Map<String, Any>> {
    // A getter rather than a stored value, so reading the descriptor also waits for the lazy
    // delegate.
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

/** Serializes String, Boolean, number and nested map values, in JSON. */
internal object ConstrainedValueSerializer : KSerializer<Any> {
    /**
     * Borrowing JsonElement's descriptor describes the value as any JSON element.
     */
    override val descriptor = JsonElement.serializer().descriptor

    @Suppress("UNCHECKED_CAST")
    override fun serialize(encoder: Encoder, value: Any) = when (value) {
        is String -> encoder.encodeString(value)
        is Boolean -> encoder.encodeBoolean(value)
        is Number -> encoder.encodeSerializableValue(JsonPrimitive.serializer(), JsonPrimitive(value))
        is Map<*, *> -> encoder.encodeSerializableValue(ConstrainedMapSerializer, value as Map<String, Any>)
        else -> throw SerializationException("Unsupported value ${value::class}")
    }

    /**
     * Any decoder other than a JsonDecoder fails this cast with ClassCastException.
     */
    override fun deserialize(decoder: Decoder): Any = (decoder as JsonDecoder).decodeJsonElement().let {
        when {
            // Nested objects recurse through the same Json instance.
            it is JsonObject -> decoder.json.decodeFromJsonElement(ConstrainedMapSerializer, it)
            it !is JsonPrimitive -> throw SerializationException("Unsupported value $it")
            // A quoted "5" stays a String.
            it.isString -> it.content
            else -> it.booleanOrNull ?: it.intOrNull ?: it.longOrNull ?: it.double
        }
    }
}

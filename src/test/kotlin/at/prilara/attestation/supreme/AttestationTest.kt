/*
 * Exercises the attestation types against one shared fixture: a key, OID 1.2.3, an attribute of
 * that OID holding the integer 7, and a hash input built from them. The tests either round-trip a
 * value through encoding and decoding, or check that malformed input throws a given exception
 * type.
 */
package at.prilara.attestation.supreme

import at.prilara.attestation.generator.IssuerSpec
import at.prilara.attestation.supreme.AttestationChallenge.*
import at.prilara.signum.indispensable.CryptoPublicKey
import at.prilara.signum.indispensable.asn1.*
import at.prilara.signum.indispensable.asn1.encoding.Asn1
import at.prilara.signum.indispensable.pki.*
import kotlinx.serialization.*
import kotlinx.serialization.json.Json
import org.ietf.jgss.Oid
import kotlin.test.*

class AttestationTest {
    private val key = object : CryptoPublicKey {}
    private val oid = Oid("1.2.3")
    private val other = Pkcs10CertificationRequestAttribute(oid, Asn1.Int(7))
    private val input = AttestationHashInput(listOf(RelativeDistinguishedName(listOf(Asn1.Int(7)))),
        listOf(X509CertificateExtension(oid, byteArrayOf())), attributes = listOf(other))
    // Builds the proof attribute under OID 1.2.4. This is the same OID the challenges in
    // attestedAttributes ask for, so a challenge and a proof match by OID.
    private fun proof(values: List<Any>) = Pkcs10CertificationRequestAttribute(Oid("1.2.4"), values.toSequence())

    @Test
    fun hashInput() {
        val tlv = input.encodeToTlv()
        assertContentEquals(input.encodeToDer(), AttestationHashInput.decodeFromTlv(tlv).encodeToDer())
        // Both inputs wrap a well-formed encoding in extra content. The first puts an integer and
        // an empty sequence in front of it. The second appends the whole encoding after its own
        // children.
        for (bad in listOf(Asn1.Sequence { +Asn1.Int(0); +Asn1.Sequence {}; +tlv }, Asn1.Sequence { tlv.forEach { +it }; +tlv }))
            assertFailsWith<Asn1StructuralException> { AttestationHashInput.decodeFromTlv(bad) }
    }

    @Test
    fun tbsCsr() {
        // The proof attribute is expected first, then the input's own attribute, with the
        // extension request last.
        assertEquals(listOf(Oid("1.2.4"), oid, KnownOIDs.extensionRequest), input.toTbsCsr(key, proof(listOf())).attributes.map { it.oid })
        // Reusing the input's own attribute as the proof must be rejected.
        assertFailsWith<IllegalArgumentException> { input.toTbsCsr(key, other) }
    }

    @Test
    fun attestedAttributes() {
        // zip pairs the first name with "" and the second with 0. It stops at the shorter list, so
        // only two names ever reach the challenge.
        fun ask(vararg names: String) = AttestationChallenge(ToBeAttestedAttributes(Oid("1.2.4"), names.zip(listOf("", 0)) { n, v -> Attribute(n, v.type) }))
        fun read(c: AttestationChallenge, values: List<Any>) = with(c) { AttestationProof(input.toTbsCsr(key, proof(values))).attestedAttributes }
        val na = ask("n", "a")
        assertEquals(mapOf("n" to "x", "a" to 4), read(na, listOf("x", 4)))
        assertEquals(listOf("x", 4), AttestedAttributes(listOf("x", 4).toSequence()).parsedAttributesBy(na))
        assertEquals(mapOf(), read(AttestationChallenge(), listOf()))
        // The failing cases are a duplicated name, too few values, and 4 given where the String
        // slot expects "x".
        for ((c, values) in listOf(ask("n", "n") to listOf("x", 1), na to listOf("x"), na to listOf(4, 4)))
            assertFailsWith<IllegalArgumentException> { read(c, values) }
    }

    @Test
    fun constrainedMap() {
        val map = mapOf("s" to "x", "b" to true, "n" to 4, "m" to mapOf("d" to 1.5))
        assertEquals(map, Json.decodeFromString(ConstrainedMapSerializer, Json.encodeToString(ConstrainedMapSerializer, map)))
        // A list value is not allowed, so encoding fails before any JSON is produced.
        assertFailsWith<SerializationException> { Json.encodeToString(ConstrainedMapSerializer, mapOf("l" to listOf(1))) }
    }

    @Test
    fun issuerSpec() {
        val json = """{"provisioning":"FACTORY","securityLevel":"STRONG_BOX","root":{},"issuedAt":"2026-01-02T03:04:05Z","validity":"PT48H"}"""
        // The re-encoded string must equal the input exactly, so field order and the validity
        // format have to survive the round trip.
        assertEquals(json, Json { encodeDefaults = true }.encodeToString(Json.decodeFromString<IssuerSpec>(json)))
        // Removing "STRONG" leaves "_BOX", which is no enum constant. kotlinx's
        // SerializationException is a subclass of IllegalArgumentException, so this assertion
        // accepts it.
        assertFailsWith<IllegalArgumentException> { Json.decodeFromString<IssuerSpec>(json.replace("STRONG", "")) }
    }
}

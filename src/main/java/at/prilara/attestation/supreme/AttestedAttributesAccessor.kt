package at.prilara.attestation.supreme

context(challenge: AttestationChallenge)
val AttestationProof.attestedAttributes: Map<String, Any>
    get() {
        //the CSR signature is not checked here
        return challenge.toBeAttestedAttributes?.let {
            require(it.attributes.map { it.name }.distinct().size == it.attributes.size) { "Attested attribute names must be distinct" }
            val values = requireNotNull(
                AttestedAttributes(tbsCsr.attributes.single { attr -> attr.oid == it.oid }.value.single().asSequence())
                    .parsedAttributesBy(it.attributes)
            )
            it.attributes.mapIndexed { index, attribute -> attribute.name to values[index] }.toMap()
        } ?: mapOf()
    }

package at.prilara.attestation.supreme

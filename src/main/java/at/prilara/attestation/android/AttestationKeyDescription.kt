package at.prilara.attestation.android

/** Android's key attestation description: its security levels. */
public class AttestationKeyDescription {
    /**
     * Declaration order sets the ordinals: SOFTWARE < TRUSTED_ENVIRONMENT < STRONG_BOX.
     */
    public enum class SecurityLevel { SOFTWARE, TRUSTED_ENVIRONMENT, STRONG_BOX }
}

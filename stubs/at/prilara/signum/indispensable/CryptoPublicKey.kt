// Stand-in for the signum library.
package at.prilara.signum.indispensable

interface CryptoPublicKey

// Stand-in for the signum library.
package at.prilara.signum.indispensable.misc

class BitLength(val bits: UInt)

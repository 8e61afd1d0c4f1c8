package tech.solnovia.sdk

/**
 * Supplies zero as the Long value.
 */
internal object ClientConfigCompanionNOCONFIGClosure2 : () -> Long {
    override fun invoke(): Long = 0L
}

package tech.solnovia.sdk

/**
 * Progress text shown before verification starts.
 */
const val initialProgress = "Ready to initiate verification"

const val startCheckingInfo = "Start checking..."

const val doneProgress = "Check done"

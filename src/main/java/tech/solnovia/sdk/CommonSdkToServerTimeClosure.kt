package tech.solnovia.sdk

/**
 * Keeps no state of its own; each result comes from the estimator at the time of the call.
 */
internal class CommonSdkToServerTimeClosure(private val serverTimeEstimator: ServerTimeEstimator) : (Long) -> Long {
    /**
     * Maps a local timestamp to server time through the estimator.
     */
    override operator fun invoke(time: Long): Long {
        return serverTimeEstimator.convertToServerTime(time)
    }
}

/*
 * Holds pending actions with absolute call times and runs the ones that are due. add stores an
 * action under its name, so a newer action with the same name takes the place of the pending one.
 * execute pulls every action due within the next second out of the map and runs them in call-time
 * order, with name-based priority on ties. It then reports how long until the next remaining
 * action.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import tech.solnovia.CasMap
import tech.solnovia.sdk.ActionScheduler.ActionNames

internal class Actions(private val currentTimeMillis: () -> Long) {

    private val actionsMap: CasMap<String, Action> = CasMap()

    fun add(action: Action) {
        actionsMap[action.name] = action
        val map = actionsMap.snapshot()
        val show = map.values.joinToString { "${it.name}: ${(it.callTime - currentTimeMillis()) / 1000}" }
        logger.d { "add action \"${action.name}\", total ${map.size} ($show)" }
    }

    /**
     * Returns milliseconds until the earliest pending action, or null when none remain; an
     * exception from one action is logged and the rest still run.
     */
    suspend fun execute(now: Long): Long? {
        val forExecution = getActionsForExecution(now, actionsMap)
        for (action in forExecution) {
            try {
                action.callAction()
            } catch (e: Exception) {
                logger.e("Error on ${action.name}", e)
            }
        }

        // Read after the run, so actions that the handlers just requeued count toward the returned
        // delay.
        return actionsMap.snapshot().values.minByOrNull { it.callTime }?.let { it.callTime - now }
    }

    private fun getActionsForExecution(now: Long, actionsMap: CasMap<String, Action>): List<Action> {
        var actualActions: List<Action> = emptyList()
        var actionsForLater: List<Action> = emptyList()
        var actionSize = 0

        // Actions due within the next second run now; the rest stay in the map.
        actionsMap.update {
            val forNow = mutableListOf<Action>()
            val forLater = mutableListOf<Action>()
            it.values.forEach { action ->
                when {
                    // E.g. callTime = now + 999 runs now while now + 1000 waits; overdue actions,
                    // with a negative difference, also run.
                    action.callTime - now < 1_000 -> {
                        forNow.add(action)
                    }

                    else -> {
                        forLater.add(action)
                    }
                }
            }
            actionSize = it.size
            actualActions = forNow
            actionsForLater = forLater
            // Only the not-yet-due actions become the new map contents, so due ones are removed
            // before they run and a handler requeuing under its own name is not dropped.
            forLater.associateBy { action -> action.name }
        }

        // Ordered by call time, ties broken by action priority.
        val list = actualActions.sortedWith(object : Comparator<Action> {
            override fun compare(a: Action, b: Action): Int = when (val delta = (a.callTime - b.callTime).toInt()) {
                0 -> actionToNumber(a) - actionToNumber(b)
                else -> delta
            }

            // Unlisted names, including every check(...) action, get 1; lower runs first, so on a
            // tie sendPing (2) precedes collectInfo (3) and sendInfo (4).
            fun actionToNumber(a: Action) = when (a.name) {
                ActionNames.checkResultTimeout -> 0
                ActionNames.checkConnection -> 0
                ActionNames.appSend -> 110
                ActionNames.sendMetrics -> 100
                ActionNames.collectInfo -> 3
                ActionNames.sendInfo -> 4
                ActionNames.sendPing -> 2
                else -> 1
            }
        })

        val show = actionsForLater.joinToString { "${it.name}: ${(it.callTime - now) / 1000}" }

        logger.d {
            "Total actions: $actionSize, started now: ${list.size} (${list.joinToString { it.name }}), started later: ${actionsForLater.size} ($show)"
        }
        return list
    }

    companion object : KLogging()
}

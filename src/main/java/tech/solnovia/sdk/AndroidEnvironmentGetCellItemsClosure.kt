/*
 * Adapts the environment's cell-info capturer into a no-argument suspend function that returns its
 * pair unchanged: a set of cell items and an error, either of which may be null.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.CellItem
import tech.solnovia.dto.CollectionError

/**
 * Собрать информацию о базовых станциях
 *
 */
internal class AndroidEnvironmentGetCellItemsClosure(
    private val environment: AndroidEnvironment
) : suspend () -> Pair<Set<CellItem>?, CollectionError?> {

    override suspend fun invoke(): Pair<Set<CellItem>?, CollectionError?> {
        return environment.cellInfoCapturer.getCellItems()
    }
}

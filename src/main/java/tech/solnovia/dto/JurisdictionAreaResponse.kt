package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Ответ с зонами юрисдикции.
 *
 * @property preferableArea Приоритетная зона
 * @property candidateAreas Все кандидаты
 * @property debugInfo Отладочная информация
 */
@Serializable
data class JurisdictionAreaResponse(
    val preferableArea: JurisdictionArea? = null,
    val candidateAreas: List<JurisdictionArea> = emptyList(),
    val debugInfo: DebugInfo? = null
)

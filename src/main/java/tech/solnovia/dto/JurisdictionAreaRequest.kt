package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * Запрос юрисдикции из приложения.
 *
 * @property clientInfo Информация о приложении-клиенте
 * @property gpsItems Список GPS-точек
 */
@Serializable
data class JurisdictionAreaRequest(
    val clientInfo: ClientInfo,
    val gpsItems: List<GpsItem?>
)

package tech.solnovia.dto

import kotlinx.serialization.Serializable

/**
 * The serial form uses the property names, so renaming one changes the wire format. When decoding,
 * every property without a default must be present, including clientBrand and customData, which
 * may be null but not absent. The four properties that default to null may be omitted, and by
 * default they are left out when encoding.
 */
@Serializable
data class ClientInfo(
    /**
     * Обязательный параметр. Набор символов, который будет использован для сбора данных о клиенте во время сессии.
     * */
    val sessionId: String,
    /**
     * Обязательный параметр. Используйте любую строку для идентификации запроса.
     * */
    val requestId: String,
    /**
     * Обязательный параметр.
     *
     * Идентификатор пользователя, от имени которого выполняется запрос.
     * */
    val userId: String,
    /**
     * Обязательный параметр.
     *
     * Идентификатор устройства, на котором в данный момент работает программа.
     * */
    val deviceId: String,
    /**
     * Обязательный параметр.
     *
     * Cодержит информацию о системе, в которой запускается Xpoint клиент
     * */
    val systemInfo: SystemInfo,
    /**
     * Обязательный параметр.
     *
     * Cодержит информацию об устройстве, на котором запущен Xpoint клиент
     * */
    val deviceInfo: DeviceInfo,
    /**
     * Обязательный параметр, может быть null.
     *
     * Бренд клиента.
     * */
    val clientBrand: String?,
    /**
     * Обязательный параметр, может быть null.
     *
     * Произвольные данные клиента в строковом виде.
     * */
    val customData: String?,
    /**
     * Необязательный параметр.
     * Позволяет указывать тип запроса
     * */
    val requestType: CheckRequestType? = null,
    /**
     * Необязательный параметр.
     * Позволяет указать фазу проверки
     * */
    val checkPhase: CheckPhase? = null,
    /**
     * Необязательный параметр.
     * Идентификатор исходного запроса, с которым связана данная проверка
     * */
    val initialRequestId: String? = null,
    /**
     * Необязательный параметр.
     * Указывает на юрисдикцию проверяемого лица
     * */
    val jurisdictionArea: JurisdictionArea? = null,
)

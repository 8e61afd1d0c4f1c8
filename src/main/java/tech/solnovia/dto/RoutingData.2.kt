package tech.solnovia.dto

/**
 * baseEntry is inserted unescaped as the first host label, so it must be a valid DNS label.
 */
val RoutingData.host: String
    get() = "https://${application.baseEntry}.geo-service.example"

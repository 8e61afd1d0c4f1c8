package tech.solnovia.sdk

/**
 * Game types that the backend may list for a jurisdiction area.
 */
enum class GameType {
    SPORTS,
    CASINO,
    POKER,
    LOTTERY,
    BINGO;

    /**
     * byName("casino") and byName("CASINO") both give CASINO; a name not listed here gives null.
     */
    companion object {
        /**
         * Case-insensitive; a name the SDK doesn't know gives null.
         */
        fun byName(name: String): GameType? = entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}

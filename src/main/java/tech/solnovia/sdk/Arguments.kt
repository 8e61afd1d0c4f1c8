/*
 * Parses command-line arguments into an optional user id, port and console line length. Each flag
 * (-u/--user, -p/--port, -l/--length) applies only to the next argument, and a repeated flag
 * overwrites the earlier value. A non-integer value is printed to stdout and leaves the field
 * unchanged, and a trailing flag with no value leaves it null.
 */
package tech.solnovia.sdk

class Arguments(args: Array<String>) {
    val userId: String?
    val port: Int?
    val consoleLineLength: Int?

    init {
        var userId: String? = null
        var port: Int? = null
        var consoleLineLength: Int? = null

        var readingPort = false
        var readingUserId = false
        var readingConsoleLineLength = false
        for (argument in args) {
            if (readingPort) {
                try {
                    port = argument.toInt()
                } catch (e: Throwable) {
                    println("Cant parse port number: $argument")
                }
            }

            if (readingConsoleLineLength) {
                try {
                    consoleLineLength = argument.toInt()
                } catch (e: Throwable) {
                    println("Cant parse consoleLineLength number: $argument")
                }
            }

            if (readingUserId) {
                userId = argument
            }
            // Flags are armed after the current argument is consumed. For example, with "-p -u x",
            // "-u" fails to parse as a port but still arms -u, which gives userId x.
            readingPort = argument == "-p" || argument == "--port"
            readingUserId = argument == "-u" || argument == "--user"
            readingConsoleLineLength = argument == "-l" || argument == "--length"
        }
        this.userId = userId
        this.port = port
        this.consoleLineLength = consoleLineLength
    }
}

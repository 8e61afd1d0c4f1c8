/*
 * Formats a check response error as text holding its code and description.
 */
package tech.solnovia.sdk

internal object SessionFormatErrorClosure : (CheckResponseError) -> CharSequence {
    override fun invoke(it: CheckResponseError): CharSequence {
        return "Error ${it.code}: ${it.description}"
    }
}

/*
 * Maps an error to "Error <code>: <description> " text, which ends with a trailing space.
 */
package tech.solnovia.sdk

internal object CheckResultErrorDescriptionWithCodesClosure : (CheckResponseError) -> CharSequence {
    override fun invoke(error: CheckResponseError): CharSequence =
            "Error ${error.code}: ${error.description} "
}

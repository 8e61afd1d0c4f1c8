/*
 * Function object that maps a CheckResponseError to its bare description text.
 */
package tech.solnovia.sdk

internal object CheckResultErrorDescriptionClosure : (CheckResponseError) -> CharSequence {
    override fun invoke(error: CheckResponseError): CharSequence = error.description
}

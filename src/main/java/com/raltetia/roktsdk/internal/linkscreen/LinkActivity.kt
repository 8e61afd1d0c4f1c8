/*
 * Recognizes custom error messages as strings that begin with an inline HTML data URL.
 */
package com.raltetia.roktsdk.internal.linkscreen

fun String.isCustomErrorMessage() =
    startsWith("data:text/html")

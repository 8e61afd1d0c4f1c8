package com.raltetia.roktsdk.internal.linkscreen

import kotlin.text.startsWith

/**
 * True only for inline HTML data URLs; the prefix match is case-sensitive.
 */
fun String.isCustomErrorMessage() =
    startsWith("data:text/html")

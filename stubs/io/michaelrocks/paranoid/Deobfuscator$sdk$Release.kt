// Stand-in for the class that the obfuscation build plugin generates from the SDK's hidden strings.
// Hidden strings stay hidden here: each id stands for its own decimal text.
package io.michaelrocks.paranoid

object `Deobfuscator$sdk$Release` {
    @JvmStatic
    fun getString(id: Long): String = id.toString()
}

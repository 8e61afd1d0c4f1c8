/*
 * Runs three device checks and reports their outcome as a single string: build tags, the existence
 * of files at listed paths, and installed packages from two lists. checkDevice puts each check's
 * label into one group when the check returns true and into the other when it returns false, then
 * joins each group. The two joined groups are separated by a semicolon. The lists live in the
 * companion and are shared by all instances, but every call repeats all lookups.
 */
package tech.solnovia.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import io.michaelrocks.paranoid.`Deobfuscator$sdk$Release`
import java.io.File

class RootChecker(val context: Context) {

    /**
     * Each check puts its label into exactly one of the two lists, so together they always hold
     * three labels.
     */
    fun checkDevice(): String {
        val normal = mutableListOf<String>()
        val root = mutableListOf<String>()

        if (hasRootTags()) root.add(`Deobfuscator$sdk$Release`.getString(-11343292271468L)) else normal.add(`Deobfuscator$sdk$Release`.getString(-11343292271468L))
        if (hasRootPaths()) root.add(`Deobfuscator$sdk$Release`.getString(-11364767107948L)) else normal.add(`Deobfuscator$sdk$Release`.getString(-11364767107948L))
        if (hasRootApps(context)) root.add(`Deobfuscator$sdk$Release`.getString(-11390536911724L)) else normal.add(`Deobfuscator$sdk$Release`.getString(-11390536911724L))
        // The result is the false-group labels, a semicolon, then the true-group labels; either
        // side may be empty. For example, with labels A, B and C and only A true, the result is B
        // and C joined, then ";", then A.
        return (normal.joinToString(separator = `Deobfuscator$sdk$Release`.getString(-11412011748204L)) + ";" + root.joinToString(separator = `Deobfuscator$sdk$Release`.getString(-11420601682796L)))
    }

    /**
     * A null TAGS value counts as no match.
     */
    private fun hasRootTags(): Boolean = Build.TAGS?.contains(`Deobfuscator$sdk$Release`.getString(-11429191617388L)) ?: false

    /**
     * any stops at the first path that exists, so later paths are not touched once one matches.
     */
    private fun hasRootPaths(): Boolean = rootPaths.any { File(it).exists() }

    private fun hasRootApps(context: Context): Boolean {
        // Because any short-circuits, the cloaking list is only scanned when no package from the
        // first list is found; a match in either list returns true.
        if (knownRootAppsPackages.any { isPackageInstalled(it, context) }) return true
        if (knownRootCloakingPackages.any { isPackageInstalled(it, context) }) return true

        return false
    }

    /**
     * Absence is detected through the NameNotFoundException from getPackageInfo. On newer Android
     * versions, package visibility rules decide which packages this lookup can see.
     */
    private fun isPackageInstalled(packageName: String, context: Context): Boolean {
        val pm = context.packageManager
        return try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    companion object {
        /**
         * Any installed package from this list makes hasRootApps true; it is scanned before the
         * second list.
         */
        val knownRootAppsPackages = arrayOf(
            `Deobfuscator$sdk$Release`.getString(-11570925538156L),
            `Deobfuscator$sdk$Release`.getString(-11674004753260L),
            `Deobfuscator$sdk$Release`.getString(-11802853772140L),
            `Deobfuscator$sdk$Release`.getString(-11893048085356L),
            `Deobfuscator$sdk$Release`.getString(-12009012202348L),
            `Deobfuscator$sdk$Release`.getString(-12116386384748L),
            `Deobfuscator$sdk$Release`.getString(-12185105861484L),
            `Deobfuscator$sdk$Release`.getString(-12275300174700L),
            `Deobfuscator$sdk$Release`.getString(-12369789455212L),
            `Deobfuscator$sdk$Release`.getString(-12434213964652L),
            `Deobfuscator$sdk$Release`.getString(-12554473048940L),
            `Deobfuscator$sdk$Release`.getString(-12657552264044L),
            `Deobfuscator$sdk$Release`.getString(-12760631479148L),
            `Deobfuscator$sdk$Release`.getString(-12876595596140L)
        )

        /**
         * Scanned only when nothing from the first list matched; any match here also makes
         * hasRootApps true.
         */
        val knownRootCloakingPackages = arrayOf(
            `Deobfuscator$sdk$Release`.getString(-12983969778540L),
            `Deobfuscator$sdk$Release`.getString(-13091343960940L),
            `Deobfuscator$sdk$Release`.getString(-13215898012524L),
            `Deobfuscator$sdk$Release`.getString(-13357631933292L),
            `Deobfuscator$sdk$Release`.getString(-13447826246508L),
            `Deobfuscator$sdk$Release`.getString(-13580970232684L),
            `Deobfuscator$sdk$Release`.getString(-13684049447788L),
            `Deobfuscator$sdk$Release`.getString(-13812898466668L),
            `Deobfuscator$sdk$Release`.getString(-13933157550956L)
        )

        /**
         * Filesystem paths whose existence, for any single entry, makes hasRootPaths true.
         */
        val rootPaths = arrayOf(
            `Deobfuscator$sdk$Release`.getString(-14023351864172L),
            `Deobfuscator$sdk$Release`.getString(-14135021013868L),
            `Deobfuscator$sdk$Release`.getString(-14173675719532L),
            `Deobfuscator$sdk$Release`.getString(-14238100228972L),
            `Deobfuscator$sdk$Release`.getString(-14306819705708L),
            `Deobfuscator$sdk$Release`.getString(-14392719051628L),
            `Deobfuscator$sdk$Release`.getString(-14474323430252L),
            `Deobfuscator$sdk$Release`.getString(-14555927808876L),
            `Deobfuscator$sdk$Release`.getString(-14659007023980L),
            `Deobfuscator$sdk$Release`.getString(-14723431533420L)
        )
    }

}

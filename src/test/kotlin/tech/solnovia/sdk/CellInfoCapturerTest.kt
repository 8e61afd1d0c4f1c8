package tech.solnovia.sdk

import android.Manifest
import android.telephony.TelephonyManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import tech.solnovia.data.CellInfoCapturer
import tech.solnovia.dto.CollectionError
import tech.solnovia.sdk.SdkTestSupport.app

@RunWith(AppTestRunner::class)
class CellInfoCapturerTest {
    /**
     * A registered LTE cell with the given id and a last-seen time in nanoseconds.
     */
    private fun lte(ci: Int, seenNanos: Long) = CellInfoLteBuilder.newBuilder().setRegistered(true).setTimeStampNanos(seenNanos)
        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setCi(ci).setPci(7).setTac(501).build()).build()

    @Test
    fun smallCellsKeepTheLatestReadingOfEachCellAndNeedLocationPermission() {
        val telephony = app.getSystemService(TelephonyManager::class.java)
        // The cached list holds cell 20731 at 1 s and cell 20732 at 2 s.
        shadowOf(telephony).setAllCellInfo(listOf(lte(20731, 1_000_000_000), lte(20732, 2_000_000_000)))
        // A fresh reading of 20731 at 5 s comes through the callback.
        shadowOf(telephony).setCallbackCellInfos(listOf(lte(20731, 5_000_000_000)))
        val capturer = CellInfoCapturer(telephony, PermissionChecker(app))
        // Without location permission, there are no cells and the error is DENIED.
        assertEquals(null to CollectionError.DENIED, runBlocking { capturer.getSmallCells() })

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val (cells, error) = runBlocking { capturer.getSmallCells() }
        assertEquals(null, error)
        // lastSeen is in milliseconds: 5_000_000_000 ns gives 5000. Cell 20731 keeps the newer
        // reading, 5000, not 1000.
        assertEquals(mapOf(20731 to 5000L, 20732 to 2000L), cells!!.associate { it.cid to it.lastSeen })
    }
}

package tech.solnovia.data

import android.annotation.TargetApi
import android.os.Build
import android.telephony.CellInfo
import android.telephony.TelephonyManager

import java.util.concurrent.Executor

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@TargetApi(Build.VERSION_CODES.Q)
object CellUtilsApi29 {
    suspend fun getCellInfo(telephonyManager:TelephonyManager): List<CellInfo> {
        // Suspends until the callback fires; the inline executor runs it on the binder thread, and
        // the continuation is resumed once per request.
        return suspendCoroutine { cont ->
            telephonyManager.requestCellInfoUpdate(
                Executor { it.run() },
                object : TelephonyManager.CellInfoCallback() {
                    override fun onCellInfo(cellInfo: List<CellInfo>) {
                        cont.resume(cellInfo)
                    }
                })
        }
    }
}

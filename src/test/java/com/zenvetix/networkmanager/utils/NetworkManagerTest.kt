/*
 * Tests PermissionHelper's location request and FileUploadHelper's upload and download on top of
 * AppHarness, which provides app, activity, tmp, backEnd and waitFor. askLocation plays the system
 * permission dialog by hand. It checks which permissions were asked, optionally grants both, and
 * sends back a result intent with the requested names and the given grant codes. The callback's
 * pair is read as granted and do-not-ask-again.
 */
package com.zenvetix.networkmanager.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import backend.BackEnd
import com.melnetec.dajiahao.jt_dajiahao_flutter.AppHarness
import com.zenvetix.android.http.ApiException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest : AppHarness() {
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val coarse = Manifest.permission.ACCESS_COARSE_LOCATION

    /** Asks for LOCATION; Android answers with grants for (fine, coarse); returns the pair. */
    private fun askLocation(answer: IntArray?): Pair<Boolean, Boolean>? {
        var result: Pair<Boolean, Boolean>? = null
        PermissionHelper.requestPermissions(PermissionType.LOCATION, false) { result = it }
        if (answer != null) {
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(fine, coarse), asked.requestedPermissions.toList())
            // Granting in the shadow as well lets later checks see both permissions as held, which
            // is why the final ask returns without a dialog.
            if (answer.all { it == PackageManager.PERMISSION_GRANTED }) shadowOf(app).grantPermissions(fine, coarse)
            // Drains the queue of activities started for a result and keeps the last
            // permission-request intent, the one this ask produced.
            val dialog = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .last { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }.intent
            shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answer))
        }
        // Waits up to 2 s for the callback.
        waitFor(2000) { result != null }
        return result
    }

    @Test
    fun requestPermissionsReportsGrantedOrDeniedAndDoNotAskAgain() {
        val denied = PackageManager.PERMISSION_DENIED
        // With rationale allowed, a denial counts as may-ask-again; without it, as
        // do-not-ask-again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(fine, true)
        assertEquals(false to false, askLocation(intArrayOf(denied, denied))) // may ask again
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(fine, false)
        assertEquals(false to true, askLocation(intArrayOf(denied, denied))) // do not ask again
        val granted = PackageManager.PERMISSION_GRANTED
        assertEquals(true to false, askLocation(intArrayOf(granted, granted)))
        assertEquals(true to false, askLocation(null)) // already granted: no dialog
    }

    @Test
    fun uploadPutsTheFileAndDownLoadFileGetsOne() {
        // One route for /oss/: GET returns two bytes, and any other method gets an empty body.
        backEnd.route("/oss/") { r -> BackEnd.Reply(200, "application/octet-stream", if (r.method == "GET") byteArrayOf(9, 8) else ByteArray(0)) }
        val file = tmp.newFile("a.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        FileUploadHelper.upload(backEnd.url() + "oss/a.png", "image/png", file)
        val put = backEnd.received().last()
        // Upload is a PUT to the exact URL with the given content type and the raw file bytes as
        // the body.
        assertEquals("PUT /oss/a.png image/png", "${put.method} ${put.path} ${put.header("Content-Type")}")
        assertArrayEquals(byteArrayOf(1, 2, 3), put.body)
        val target = File(tmp.root, "b.bin")
        // downLoadFile returns the target it wrote.
        assertEquals(target, FileUploadHelper.downLoadFile(backEnd.url() + "oss/b.bin", target))
        assertArrayEquals(byteArrayOf(9, 8), target.readBytes())

        // A 404 on upload throws ApiException carrying the status code.
        assertEquals(404, assertThrows(ApiException::class.java) { FileUploadHelper.upload(backEnd.url() + "nowhere", null, file) }.code)
        // A null URL returns null.
        assertNull(FileUploadHelper.downLoadFile(null, target))
        assertNull(FileUploadHelper.downLoadFile(backEnd.url() + "nowhere", target))   // 404: the file kept
        assertArrayEquals(byteArrayOf(9, 8), target.readBytes())
    }
}

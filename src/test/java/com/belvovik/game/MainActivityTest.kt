package com.belvovik.game

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val gameUrl = "https://appassets.androidplatform.net/assets/game.html"

    private fun launch(link: String? = null): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (link != null) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(link)
        }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun webViewOf(activity: MainActivity): WebView = activity.findViewById(R.id.webView)

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun bridgeOf(activity: MainActivity) =
        shadowOf(webViewOf(activity)).getJavascriptInterface("AndroidNative") as MainActivity.AndroidNativeBridge

    @Test
    fun launchLoadsTheBundledGameFullScreen() {
        val activity = launch().get()
        val webView = webViewOf(activity)
        assertEquals(gameUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        val insets = activity.window.insetsController!!
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.systemBarsBehavior)
        assertEquals(0, insets.requestedVisibleTypes and (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()))
    }

    @Test
    fun deepLinksAtStartBecomeGameQueries() {
        val cases = mapOf(
            "https://example.org/?lounge=L-07143A" to "$gameUrl?lounge=L-07143A",
            "https://example.org/?room=ROOM123" to "$gameUrl?room=ROOM123",
            "https://example.org/?tournament=T1" to "$gameUrl?tournament=T1",
            "https://example.org/?trn=T2" to "$gameUrl?tournament=T2",
            "belvovik://game/lounge/L-07143A" to "$gameUrl?lounge=L-07143A",
            "belvovik://game/room/ROOM123" to "$gameUrl?room=ROOM123",
            "belvovik://game/L-55" to "$gameUrl?lounge=L-55",
            "belvovik://game" to gameUrl,
            "https://example.org/lounge/ABC" to "$gameUrl?lounge=ABC",
            "https://example.org/room/R9" to "$gameUrl?room=R9",
            "https://example.org/?mode=demo&x=1" to "$gameUrl?mode=demo&x=1",
        )
        for ((link, expected) in cases) {
            val activity = launch(link).get()
            assertEquals(link, expected, shadowOf(webViewOf(activity)).lastLoadedUrl)
            assertNull(activity.intent.data)
        }
    }

    @Test
    fun deepLinkWhileRunningLoadsThroughOnNewIntent() {
        val controller = launch()
        val webView = webViewOf(controller.get())
        webView.loadUrl("https://appassets.androidplatform.net/assets/game.html?room=OLD")

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("belvovik://game")))
        assertEquals("$gameUrl?room=OLD", shadowOf(webView).lastLoadedUrl)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("belvovik://game/room/R2")))
        assertEquals("$gameUrl?room=R2", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun cameraAndMicrophoneRequest() {
        val granted = launch().get()
        val request = shadowOf(granted).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals("if (typeof initLocalMedia === 'function') { initLocalMedia(); }",
            shadowOf(webViewOf(granted)).lastEvaluatedJavascript)

        val refused = launch().get()
        val second = shadowOf(refused).lastRequestedPermission
        refused.onRequestPermissionsResult(second.requestCode, second.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(webViewOf(refused)).lastEvaluatedJavascript)
        assertEquals("יש לאשר מצלמה ומיקרופון עבור וידאו חי במשחק", ShadowToast.getTextOfLatestToast())
    }
}

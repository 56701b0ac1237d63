/*
 * Robolectric tests that run MainActivity through its lifecycle and check how it hosts the bundled
 * game page: the loaded URL, deep-link rewriting, permission prompts, link and download handling,
 * popups, the JavaScript bridge, audio routing and back navigation. Most tests start with
 * launch(), which builds the activity to the resumed state. They then call the WebView's client,
 * chrome client or download listener through its shadow, as the page would trigger them. Bridge
 * tests go through bridgeOf first, because the bridge judges its caller by the URL reported in
 * onPageStarted. Some tests install fakes before launch: a shadow recording the debugging flag, a
 * content provider for the media store, and a list of audio devices.
 */
package com.belvovik.game

import android.Manifest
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The runner supplies framework classes and shadows, so the activity, WebView and audio manager
 * run on the JVM and their shadows can be inspected.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Deep-link tests expect queries appended to this URL, and its host is the origin the
     * permission and bridge tests treat as the game's own.
     */
    private val gameUrl = "https://appassets.androidplatform.net/assets/game.html"

    /**
     * With mediaGranted true, camera and microphone are granted before the activity exists, so it
     * finds them already held; with false it has to ask. A non-null link makes the intent an
     * ACTION_VIEW with that URI, the same shape as an external deep link. setup() drives create
     * through resume, so the first page load has already happened when the controller returns.
     */
    private fun launch(link: String? = null, mediaGranted: Boolean = true): ActivityController<MainActivity> {
        if (mediaGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (link != null) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(link)
        }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * The !! fails the test at once if the layout has no WebView with this id.
     */
    private fun webViewOf(activity: MainActivity): WebView = activity.findViewById<WebView>(R.id.webView)!!

    /**
     * Minimal request for feeding client callbacks: a main-frame GET with a gesture and no
     * headers, where only the URL varies.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The bridge as the page at [url] sees it once the WebView has started loading that page. */
    private fun bridgeOf(activity: MainActivity, url: String = gameUrl): MainActivity.AndroidNativeBridge {
        val webView = webViewOf(activity)
        // Reporting a page start tells the activity which page is current; the bridge's checks
        // judge the caller by this URL, so passing another origin yields a bridge that refuses
        // calls.
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        // The cast relies on the activity registering its bridge under the name AndroidNative.
        return shadowOf(webView).getJavascriptInterface("AndroidNative") as MainActivity.AndroidNativeBridge
    }

    /**
     * DebuggingWebView replaces WebView's shadow so the static debugging setter is recorded. Its
     * field stays null if the setter is never called, so comparing with false also proves the call
     * was made.
     */
    @Test
    @Config(shadows = [DebuggingWebView::class])
    fun launchLoadsTheBundledGameFullScreen() {
        val activity = launch().get()
        val webView = webViewOf(activity)
        assertEquals(gameUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(false, DebuggingWebView.enabled)
        val insets = activity.window.insetsController!!
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.systemBarsBehavior)
        // Masking the requested visible types with both bar types gives 0 only when status and
        // navigation bars are both hidden.
        assertEquals(0, insets.requestedVisibleTypes and (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()))
    }

    @Test
    fun gamePageIsServedFromTheAssets() {
        val webView = webViewOf(launch().get())
        // Asks the client itself for the page, so this checks the interception path that serves
        // assets; !! fails if the request is not intercepted.
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(gameUrl))!!
        assertEquals("text/html", response.mimeType)
        val page = response.data.reader().readText()
        // Each name here is a page function or bridge call used by the activity, so the served
        // asset must still contain it.
        for (part in listOf("function updateVersionDisplay(", "function initLocalMedia(", "AndroidNative.shareText(", "AndroidNative.saveLogFile(")) {
            assertTrue(part, page.contains(part))
        }
    }

    @Test
    fun deepLinksAtStartBecomeGameQueries() {
        // Link to expected load. lounge, room and tournament pass through, trn becomes tournament,
        // lounge and room path segments become those keys, a lone segment such as L-55 counts as a
        // lounge, a bare custom-scheme link loads the page with no query, and unknown parameters
        // such as mode and x are kept.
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
            // A fresh activity for each case keeps an earlier load out of lastLoadedUrl.
            val activity = launch(link).get()
            assertEquals(link, expected, shadowOf(webViewOf(activity)).lastLoadedUrl)
            // After using the link, the activity must have cleared the intent's data.
            assertNull(activity.intent.data)
        }
    }

    @Test
    fun deepLinkWhileRunningLoadsThroughOnNewIntent() {
        val controller = launch()
        val webView = webViewOf(controller.get())
        // Puts the page in a room, to show what a link without a target does.
        webView.loadUrl("https://appassets.androidplatform.net/assets/game.html?room=OLD")

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("belvovik://game")))
        assertEquals("$gameUrl?room=OLD", shadowOf(webView).lastLoadedUrl)

        // A link with a target replaces the page through onNewIntent, on the same WebView.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("belvovik://game/room/R2")))
        assertEquals("$gameUrl?room=R2", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun cameraAndMicrophoneRequest() {
        // With permissions withheld, launch must ask for camera and microphone together, in this
        // order.
        val granted = launch(mediaGranted = false).get()
        val request = shadowOf(granted).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        // Granting both makes the activity run initLocalMedia in the page, behind a typeof guard
        // so a page without it raises no error.
        granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals("if (typeof initLocalMedia === 'function') { initLocalMedia(); }",
            shadowOf(webViewOf(granted)).lastEvaluatedJavascript)

        val refused = launch(mediaGranted = false).get()
        val second = shadowOf(refused).lastRequestedPermission
        // Denying one of the two counts as refusal.
        refused.onRequestPermissionsResult(second.requestCode, second.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        // On refusal no script runs, and a toast is shown instead.
        assertNull(shadowOf(webViewOf(refused)).lastEvaluatedJavascript)
        assertEquals("יש לאשר מצלמה ומיקרופון עבור וידאו חי במשחק", ShadowToast.getTextOfLatestToast())

        // When launch pre-grants both permissions, no request is made.
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }

    @Test
    fun externalLinksOpenOutsideTheWebView() {
        val activity = launch().get()
        val webView = webViewOf(activity)
        val client = shadowOf(webView).webViewClient
        val started = shadowOf(activity)

        // true means the WebView must not load the URL itself; the activity sends an ACTION_VIEW
        // intent instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@example.org")))
        assertEquals(Intent.ACTION_VIEW, started.nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://wa.me/972500000000")))
        assertEquals("https://wa.me/972500000000", started.nextStartedActivity.dataString)
        // For this intent: URL the expected result is the percent-decoded browser_fallback_url.
        assertTrue(client.shouldOverrideUrlLoading(webView,
            request("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end")))
        assertEquals("https://example.org/scan", started.nextStartedActivity.dataString)
        // Ordinary https pages stay in the WebView; nextStartedActivity confirms no intent was
        // sent.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.org/page")))
        assertNull(started.nextStartedActivity)

        // No app for the link: WhatsApp falls back to the web, the rest say so
        shadowOf(activity.application).checkActivities(true)
        // From here startActivity fails unless an installed activity matches, and the only one
        // registered takes https VIEW intents, so only https fallbacks can open.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // A whatsapp send link becomes an https link with the same query, its space
        // percent-encoded.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("whatsapp://send?text=hi there")))
        assertEquals("https://api.whatsapp.com/send?text=hi%20there", started.nextStartedActivity.dataString)
        // tel: has no https fallback, so nothing starts and the toast is shown.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+972500000000")))
        assertNull(started.nextStartedActivity)
        assertEquals("לא נמצאה אפליקציה מתאימה לפתיחת הקישור", ShadowToast.getTextOfLatestToast())
        // A whatsapp link other than send falls back to the web client's home page.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("whatsapp://chat")))
        assertEquals("https://web.whatsapp.com", started.nextStartedActivity.dataString)
    }

    @Test
    fun downloadsOpenInAnotherAppButBlobAndDataStay() {
        val activity = launch().get()
        val listener = shadowOf(webViewOf(activity)).downloadListener
        // blob: and data: downloads must not leave the app; no activity starts for either.
        listener.onDownloadStart("blob:https://appassets.androidplatform.net/1", "", "", "application/json", 10)
        listener.onDownloadStart("data:text/plain,hi", "", "", "text/plain", 2)
        assertNull(shadowOf(activity).nextStartedActivity)
        // A network URL is handed to another app by its address.
        listener.onDownloadStart("https://example.org/file.pdf", "", "", "application/pdf", 10)
        assertEquals("https://example.org/file.pdf", shadowOf(activity).nextStartedActivity.dataString)
    }

    /**
     * Records what the chrome client does with a camera and microphone request; the origin is
     * whatever string the test gives.
     */
    private class RecordingPermissionRequest(private val from: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun pageMediaRequestGrantedOnlyForTheGameOrigin() {
        val chrome = shadowOf(webViewOf(launch().get())).webChromeClient
        // The asset host's origin must be granted every requested resource.
        val game = RecordingPermissionRequest("https://appassets.androidplatform.net/")
        chrome.onPermissionRequest(game)
        assertArrayEquals(game.resources, game.granted)

        // Any other origin must be denied and granted nothing.
        val other = RecordingPermissionRequest("https://example.org/")
        chrome.onPermissionRequest(other)
        assertTrue(other.denied)
        assertNull(other.granted)
    }

    @Test
    fun popupOpensInADialogThatClosesWithTheWindow() {
        val webView = webViewOf(launch().get())
        val chrome = shadowOf(webView).webChromeClient
        // Without a message to carry the new WebView, the client must decline the popup.
        assertFalse(chrome.onCreateWindow(webView, false, true, null))

        val transport = webView.WebViewTransport()
        // The transport rides in the message's obj, where the client puts the popup WebView; the
        // test reads it back from transport.webView.
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(chrome.onCreateWindow(webView, false, true, message))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val popup = transport.webView
        // Closing the popup's own window must dismiss the dialog hosting it.
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun pageFinishedPushesTheAppVersion() {
        val webView = webViewOf(launch().get())
        // The expected script sets a global before calling updateVersionDisplay, so the page can
        // read the version even when that function is absent.
        shadowOf(webView).webViewClient.onPageFinished(webView, gameUrl)
        assertEquals(
            "window.NATIVE_APP_VERSION = '1.1 (Build 2)'; " +
                "if (typeof updateVersionDisplay === 'function') { updateVersionDisplay('1.1 (Build 2)'); }",
            shadowOf(webView).lastEvaluatedJavascript
        )
    }

    /** Stands in for the phone's media provider: keeps each inserted record in a file. */
    class MediaProvider : ContentProvider() {
        /**
         * names and files grow together; a record's id is its 1-based position, so record n lives
         * in files[n - 1].
         */
        val names = mutableListOf<String>()
        val files = mutableListOf<File>()
        override fun onCreate() = true
        /**
         * First insert returns uri/1 backed by files[0], the second uri/2; values must not be null
         * or !! throws.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            names += values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            files += File.createTempFile("media", ".json").apply { deleteOnExit() }
            return ContentUris.withAppendedId(uri, files.size.toLong())
        }
        /**
         * Maps the id at the end of the uri back to its file: id 1 opens files[0], in the mode the
         * caller asked for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))
        /**
         * Queries and metadata calls are not served; the tests need only insert and openFile.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun saveLogFileWritesJsonToDownloads() {
        // Registers the fake under the media store's authority, media, so the activity's inserts
        // land here.
        val media = Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val activity = launch().get()
        val bridge = bridgeOf(activity)

        // The name game log/1 is saved as game_log_1.json: space and slash become underscores and
        // .json is appended. The content is written unchanged and the toast names the file.
        assertTrue(bridge.saveLogFile("game log/1", "{\"moves\":3}"))
        assertEquals(listOf("game_log_1.json"), media.names)
        assertEquals("{\"moves\":3}", media.files[0].readText())
        assertEquals("הלוג נשמר בהורדות: game_log_1.json", ShadowToast.getTextOfLatestToast())

        // A null name falls back to belvovik_log_ followed by digits.
        assertTrue(bridge.saveLogFile(null, "[]"))
        assertTrue(media.names[1].matches(Regex("belvovik_log_[0-9]+\\.json")))
        // Null content is refused.
        assertFalse(bridge.saveLogFile("x.json", null))
        // A bridge reached from another origin refuses too; a count of two proves neither refused
        // call inserted a record.
        assertFalse(bridgeOf(activity, "https://example.org/").saveLogFile("x.json", "[]"))
        assertEquals(2, media.names.size)
    }

    @Test
    fun shareTextOpensTheShareSheet() {
        val activity = launch().get()
        val bridge = bridgeOf(activity)
        // Blank text is refused before any intent starts.
        assertFalse(bridge.shareText("title", " "))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A null title gets the default chooser title; the chooser wraps an ACTION_SEND intent
        // carrying the text.
        assertTrue(bridge.shareText(null, "בואו לשחק"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("שתף הזמנה לשיטהאד", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("בואו לשחק", send.getStringExtra(Intent.EXTRA_TEXT))

        // A page outside the game origin cannot share, and nothing starts.
        assertFalse(bridgeOf(activity, "https://example.org/").shareText(null, "בואו לשחק"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun audioRoutePrefersBluetoothThenWiredThenSpeaker() {
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Builds a fake device of the given type for the audio manager's shadow.
        val device = { type: Int -> AudioDeviceInfoBuilder.newBuilder().setType(type).build() }
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        val wired = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        val bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        // The speaker is listed first, so choosing Bluetooth shows the activity ranks devices by
        // type, not list order.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker, wired, bluetooth))

        val controller = launch()
        // Launch must switch to communication mode and pick Bluetooth.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.communicationDevice!!.type)
        // With true the shadow notifies listeners, so the activity re-picks: wired next, then
        // speaker.
        shadowOf(audio).removeAvailableCommunicationDevice(bluetooth, true)
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio.communicationDevice!!.type)
        shadowOf(audio).removeAvailableCommunicationDevice(wired, true)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)

        // Destroying the activity must restore normal mode and clear the device.
        controller.destroy()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertNull(audio.communicationDevice)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesBackInTheWebViewHistory() {
        val activity = launch().get()
        val webView = webViewOf(activity)
        // With no history, back must not call goBack.
        activity.onBackPressed()
        assertEquals(0, shadowOf(webView).goBackInvocations)

        // canGoBack alone is not enough: on about:blank back still does not go back.
        shadowOf(webView).setCanGoBack(true)
        webView.loadUrl("about:blank")
        activity.onBackPressed()
        assertEquals(0, shadowOf(webView).goBackInvocations)

        // Once the current page is the game again, back goes back exactly once.
        webView.loadUrl("$gameUrl?room=R1")
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }
}

/*
 * Hosts a bundled HTML game in a full-screen WebView and connects it to the device. onCreate
 * builds the UI, the asset loader that serves local files under the appassets https domain, the
 * permission request, the WebView clients and the audio routing, then loads a URL that
 * resolveTargetUrl derives from the launching intent; onNewIntent repeats that resolution for
 * later deep links. Navigations go through handleExternalUrl, which hands certain schemes to other
 * apps. currentPageUrl is written by onPageStarted and read by the JavaScript bridge to decide
 * whether to serve a call. audioManager and audioDeviceCallback are set in setupSmartAudioRouting
 * and released in onDestroy.
 */
package com.belvovik.game

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Single activity that owns one main WebView for its whole life; later deep links reuse it through
 * onNewIntent rather than creating a new page host.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before checkAndRequestPermissions runs, because the permission result
     * callback calls evaluateJavascript on it.
     */
    private lateinit var webView: WebView
    /**
     * Shown and advanced by onProgressChanged while progress is below 100, hidden once it reaches
     * 100.
     */
    private lateinit var progressBar: ProgressBar
    /**
     * Built in onCreate before setupWebView and loadUrl, and read on every request by
     * shouldInterceptRequest.
     */
    private lateinit var assetLoader: WebViewAssetLoader

    // Default game URL using the secure virtual asset loader domain
    private val defaultGameUrl = "https://appassets.androidplatform.net/assets/game.html"

    // Main-frame page the bridge answers to; set as each page starts loading
    @Volatile private var currentPageUrl: String? = null

    /**
     * Steps run in a fixed order: views must exist before the permission callback or WebView setup
     * can use them, and the WebView must be configured before the first loadUrl.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Full-screen immersive UI
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Hides both status and navigation bars; with the behavior below, a swipe shows them
        // briefly and they hide again.
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Must come before findViewById, which would otherwise return null and fail the lateinit
        // assignments.
        setContentView(R.layout.activity_main)

        // 2. Configure WebViewAssetLoader to serve local assets from secure appassets domain
        assetLoader = WebViewAssetLoader.Builder()
            .setDomain("appassets.androidplatform.net")
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        // 3. Initialize views
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)

        // Client-facing WebView tweaks
        webView.overScrollMode = View.OVER_SCROLL_NEVER

        // 4. Request required runtime permissions for WebRTC video & audio
        checkAndRequestPermissions()

        // 5. Setup WebView configuration
        setupWebView()

        // 6. Setup smart native audio routing (speakerphone / wired headset / bluetooth)
        setupSmartAudioRouting()

        // 7. Resolve and load the target game URL
        val targetUrl = resolveTargetUrl(intent)
        Log.d("BelvovikNative", "Loading game URL: $targetUrl")
        // Loads the resolved address; the intent's data is then cleared.
        webView.loadUrl(targetUrl)

        // 8. Clear intent data once it has been handled
        intent?.data = null
    }

    /**
     * Runs when a new intent reaches this already running instance; setIntent makes later
     * getIntent calls return the new one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        
        if (intent.data != null) {
            val targetUrl = resolveTargetUrl(intent)
            if (targetUrl != defaultGameUrl) {
                Log.d("BelvovikNative", "Handling new deep link in onNewIntent: $targetUrl")
                webView.loadUrl(targetUrl)
            }
            // Clear intent data once it has been handled
            intent.data = null
        }
    }

    /**
     * Parses deep links and transforms them into game.html query parameters.
     * Examples:
     * - https://<any host>/?lounge=L-07143A -> https://appassets.androidplatform.net/assets/game.html?lounge=L-07143A
     * - https://<any host>/?room=ROOM123 -> https://appassets.androidplatform.net/assets/game.html?room=ROOM123
     * - belvovik://game/lounge/L-07143A -> game.html?lounge=L-07143A
     * - belvovik://game/room/ROOM123 -> game.html?room=ROOM123
     */
    private fun resolveTargetUrl(intent: Intent?): String {
        // With no intent or no data URI, the plain game page is used.
        val data = intent?.data ?: return defaultGameUrl
        
        val scheme = data.scheme
        val host = data.host
        val path = data.path
        val query = data.query
        
        Log.d("BelvovikNative", "Incoming intent URI: $data (scheme=$scheme, host=$host, path=$path, query=$query)")

        // Extract params directly from URI
        val roomParam = data.getQueryParameter("room")
        val loungeParam = data.getQueryParameter("lounge")
        // getQueryParameter returns the first decoded value; "trn" is only consulted when
        // "tournament" is absent.
        val tournamentParam = data.getQueryParameter("tournament") ?: data.getQueryParameter("trn")

        // 1. Direct query params check (e.g. ?lounge=... or ?room=... on any domain)
        if (!loungeParam.isNullOrEmpty()) {
            // Query parameters are checked in priority order lounge, room, tournament; for
            // ?room=A&lounge=B the result is game.html?lounge=B. Uri.encode keeps the value as one
            // parameter, so a&b becomes a%26b.
            return "$defaultGameUrl?lounge=${Uri.encode(loungeParam)}"
        }
        if (!roomParam.isNullOrEmpty()) {
            return "$defaultGameUrl?room=${Uri.encode(roomParam)}"
        }
        if (!tournamentParam.isNullOrEmpty()) {
            return "$defaultGameUrl?tournament=${Uri.encode(tournamentParam)}"
        }

        // 2. Custom scheme "belvovik" deep-linking routing
        if (scheme.equals("belvovik", ignoreCase = true)) {
            val isLoungeByHostOrPath = host.equals("lounge", ignoreCase = true) || data.pathSegments.any { it.equals("lounge", ignoreCase = true) }
            
            // Try to extract code from path segment (e.g., belvovik://game/lounge/CODE or belvovik://lounge/CODE)
            val code = data.pathSegments.lastOrNull { !it.equals("lounge", ignoreCase = true) && !it.equals("room", ignoreCase = true) } 
                ?: if (host.equals("lounge", ignoreCase = true) || host.equals("room", ignoreCase = true)) null else host
            
            // The code is the last path segment that is not "lounge" or "room"; with no such
            // segment it falls back to the host, unless the host is itself "lounge" or "room". The
            // placeholders game, assets and localhost are rejected so bare links fall through to
            // the later steps.
            if (!code.isNullOrEmpty() && code != "game" && code != "assets" && code != "localhost") {
                val isLounge = isLoungeByHostOrPath || (code.startsWith("L-", ignoreCase = true))
                return if (isLounge) {
                    "$defaultGameUrl?lounge=${Uri.encode(code)}"
                } else {
                    "$defaultGameUrl?room=${Uri.encode(code)}"
                }
            }
        }

        // 3. Path based links routing (e.g. /lounge/CODE or /room/CODE)
        if (data.pathSegments.any { it.equals("lounge", ignoreCase = true) }) {
            val code = data.pathSegments.lastOrNull { !it.equals("lounge", ignoreCase = true) }
            if (!code.isNullOrEmpty()) {
                return "$defaultGameUrl?lounge=${Uri.encode(code)}"
            }
        }
        if (data.pathSegments.any { it.equals("room", ignoreCase = true) }) {
            val code = data.pathSegments.lastOrNull { !it.equals("room", ignoreCase = true) }
            if (!code.isNullOrEmpty()) {
                // Lounge is tested first, so a path containing both keywords is routed as a
                // lounge.
                return "$defaultGameUrl?room=${Uri.encode(code)}"
            }
        }

        // 4. Pass through raw queries if any exist
        if (!query.isNullOrEmpty()) {
            // The raw query is appended as received, without re-encoding; for example ?foo=1
            // becomes game.html?foo=1, and ?room=&x=1 passes through unchanged because its room
            // value was empty.
            return "$defaultGameUrl?${data.query}"
        }

        return defaultGameUrl
    }

    /**
     * Interprets and launches third-party links like WhatsApp, email, or call.
     * WhatsApp, mailto, tel and sms links are opened with a VIEW intent; intent:// links are parsed
     * and launched, falling back to their browser_fallback_url.
     *
     * @return true if the intent was handled or caught to avoid WebView crash.
     */
    private fun handleExternalUrl(uri: Uri): Boolean {
        // Returning true tells the caller the WebView must not load the URL, either because
        // another app took it or because an error was swallowed; false lets the WebView load it.
        // Any scheme not matched below, such as ordinary https, returns false.
        val urlStr = uri.toString()
        val scheme = uri.scheme?.lowercase() ?: ""
        val host = uri.host?.lowercase() ?: ""

        // The substring checks match anywhere in the URL, so a link whose query merely contains
        // wa.me/ is also routed here.
        val isWhatsApp = scheme == "whatsapp" || host == "wa.me" || host.endsWith(".wa.me") || host == "api.whatsapp.com" || urlStr.contains("api.whatsapp.com") || urlStr.contains("wa.me/")
        val isOtherExternal = scheme == "mailto" || scheme == "tel" || scheme == "sms" || scheme == "intent"

        try {
            if (isWhatsApp || isOtherExternal) {
                if (scheme == "intent") {
                    // A malformed intent URI throws here and is caught by the general handler
                    // below, which returns true.
                    val intent = Intent.parseUri(urlStr, Intent.URI_INTENT_SCHEME)
                    // Only allow browsable targets chosen by the system
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    // With component and selector cleared, resolution depends only on action, data
                    // and categories, including the browsable category added above.
                    intent.selector = null
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                        return true
                    }
                    // The fallback is opened with a plain VIEW intent; if no app accepts it, the
                    // ActivityNotFoundException handler below reports it.
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if (!fallbackUrl.isNullOrEmpty()) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)))
                        return true
                    }
                    // No target and no fallback: the URL goes back to the WebView.
                    return false
                } else {
                    // mailto, tel, sms and WhatsApp links are viewed directly; if nothing handles
                    // them, the handler below shows a toast.
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    return true
                }
            }
        } catch (e: ActivityNotFoundException) {
            Log.w("BelvovikNative", "No activity found to handle external URL: $urlStr", e)
            // Fallback for WhatsApp if WhatsApp is not installed
            if (isWhatsApp) {
                try {
                    val fallbackUri = when {
                        urlStr.startsWith("whatsapp://send?text=") -> {
                            val textParam = uri.getQueryParameter("text") ?: ""
                            Uri.parse("https://api.whatsapp.com/send?text=" + Uri.encode(textParam))
                        }
                        // Any other whatsapp: link opens the web client, while https WhatsApp
                        // links fall to else, keep the same URI and so go straight to the toast.
                        urlStr.startsWith("whatsapp:") -> Uri.parse("https://web.whatsapp.com")
                        else -> uri
                    }
                    // Only open the web fallback when it differs from the original link
                    if (fallbackUri != uri) {
                        startActivity(Intent(Intent.ACTION_VIEW, fallbackUri))
                        return true
                    }
                } catch (ex: Exception) {
                    Log.e("BelvovikNative", "Failed to launch WhatsApp browser fallback", ex)
                }
                Toast.makeText(this, "אפליקציית וואטסאפ אינה מותקנת במכשיר", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "לא נמצאה אפליקציה מתאימה לפתיחת הקישור", Toast.LENGTH_SHORT).show()
            }
            // After a failed launch the URL is always reported as handled, so the WebView never
            // tries to load it.
            return true
        } catch (e: Exception) {
            Log.w("BelvovikNative", "Error launching external intent for: $urlStr", e)
            // Other failures, such as a malformed intent URI or a security exception, are logged
            // and also reported as handled.
            return true
        }
        return false
    }

    /**
     * Registered in a property initializer, which runs during construction, before the activity is
     * started as registerForActivityResult requires. The result map holds only the permissions
     * that were requested, so one granted earlier and not requested again reads as false here.
     * initLocalMedia is called only when both are in the same request and both are granted.
     */
    private val requestPermissionsLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val cameraGranted = permissions[Manifest.permission.CAMERA] ?: false
            val audioGranted = permissions[Manifest.permission.RECORD_AUDIO] ?: false

            if (cameraGranted && audioGranted) {
                Log.d("BelvovikNative", "Camera and microphone permissions granted!")
                // Call game webcam init
                webView.evaluateJavascript(
                    "if (typeof initLocalMedia === 'function') { initLocalMedia(); }",
                    null
                )
            } else {
                Toast.makeText(this, "יש לאשר מצלמה ומיקרופון עבור וידאו חי במשחק", Toast.LENGTH_LONG).show()
            }
        }

    /**
     * Collects only permissions not yet held; when nothing is missing no request is made and the
     * callback above never runs.
     */
    private fun checkAndRequestPermissions() {
        val permissionsNeeded = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.RECORD_AUDIO)
        }
        // Android 9 and below need it to save logs into the public Downloads folder
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (permissionsNeeded.isNotEmpty()) {
            requestPermissionsLauncher.launch(permissionsNeeded.toTypedArray())
        }
    }

    // Whether the address has the bundled game's scheme and host
    private fun hasGameOrigin(uri: Uri): Boolean {
        val gameOrigin = Uri.parse(defaultGameUrl)
        return uri.scheme.equals(gameOrigin.scheme, ignoreCase = true) && uri.host.equals(gameOrigin.host, ignoreCase = true)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) // allow remote devtools debugging in debug builds

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // Lets the game start audio and video playback without a prior tap.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // Without this setting, onCreateWindow below is not invoked for window.open or
        // target="_blank".
        settings.setSupportMultipleWindows(true) // Support popups for OAuth / auth callbacks

        // Remove the WebView marker from the user agent string
        var ua = settings.userAgentString.replace("; wv", "")
        // Simplify Version/X.X part in WebView to match Chrome
        ua = ua.replace(Regex("Version/[0-9.]+ "), "")
        // The same edited string is reused for popup WebViews in onCreateWindow, so popups and the
        // main page send the same user agent.
        settings.userAgentString = ua

        // Add Native JavaScript Interface
        webView.addJavascriptInterface(AndroidNativeBridge(), "AndroidNative")

        // File Download Listener
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            Log.d("BelvovikNative", "Download requested for URL: $url ($mimetype)")
            // A null URL is ignored, blob: and data: URLs are dropped without action, and any
            // other URL goes to a VIEW intent; a launch failure is only logged.
            if (url != null) {
                try {
                    // blob: and data: URLs are not handed to other apps
                    if (!url.startsWith("blob:") && !url.startsWith("data:")) {
                        // Open the download URL in an external app
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                } catch (e: Exception) {
                    Log.w("BelvovikNative", "Could not handle download intent for: $url", e)
                }
            }
        }

        // WebChromeClient to handle WebRTC permission grants and progress
        webView.webChromeClient = object : WebChromeClient() {
            // Each WebRTC media request is settled exactly once, by either grant or deny.
            override fun onPermissionRequest(request: PermissionRequest) {
                // Approve requested resources (microphone, camera, ...) only for the bundled game origin
                val resources = request.resources
                val origin = request.origin
                Log.d("BelvovikWebRTC", "Permission requested by $origin for: ${resources.joinToString()}")

                // For the bundled page the origin is the appassets https host, so it matches;
                // requests from any other origin are denied.
                val isGameOrigin = origin != null && hasGameOrigin(origin)

                // Grant or deny on main UI thread
                runOnUiThread {
                    if (isGameOrigin) {
                        // Grants every resource the page asked for, without filtering the list.
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }

            // Each popup gets its own WebView inside a full-screen Dialog; closing the popup from
            // script, leaving it for an external app or dismissing the dialog all end in
            // destroying that WebView.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Intercept popups/target="_blank" events and load them in a nested WebView
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                if (transport != null && resultMsg != null) {
                    val popupWebView = WebView(this@MainActivity).apply {
                        this.settings.javaScriptEnabled = true
                        this.settings.domStorageEnabled = true
                        this.settings.databaseEnabled = true
                        this.settings.setSupportMultipleWindows(true)
                        this.settings.userAgentString = ua
                    }
                    
                    val dialog = Dialog(this@MainActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
                        setContentView(popupWebView)
                    }
                    
                    popupWebView.webChromeClient = object : WebChromeClient() {
                        // Called when the popup page runs window.close().
                        override fun onCloseWindow(window: WebView?) {
                            try {
                                dialog.dismiss()
                            } catch (e: Exception) {
                                Log.w("BelvovikNative", "Error dismissing auth popup dialog", e)
                            }
                        }
                    }
                    
                    popupWebView.webViewClient = object : WebViewClient() {
                        // Popup navigations follow the main rules, and a link handed to another
                        // app also closes the popup.
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            val uri = request?.url ?: return false
                            if (handleExternalUrl(uri)) {
                                try {
                                    dialog.dismiss()
                                } catch (e: Exception) {
                                    Log.w("BelvovikNative", "Error dismissing auth popup dialog", e)
                                }
                                return true
                            }
                            return false
                        }
                    }
                    
                    // Destroys the popup WebView on any dismissal, including the back key on the
                    // dialog.
                    dialog.setOnDismissListener {
                        try {
                            popupWebView.destroy()
                        } catch (e: Exception) {
                            // ignore
                        }
                    }

                    dialog.show()

                    // Handing the new WebView to the transport and sending the message is what
                    // lets the opener's window load into it; returning true reports that the
                    // window was created.
                    transport.webView = popupWebView
                    resultMsg.sendToTarget()
                    return true
                }
                // Without a usable transport the default implementation is used, which creates no
                // window.
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress < 100) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                } else {
                    progressBar.visibility = View.GONE
                }
            }

            // Returning true marks the message as handled, so the WebView does not also do its
            // default console logging.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d("BelvovikWeb", "[${consoleMessage.messageLevel()}] ${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})")
                return true
            }
        }

        // WebViewClient to handle page loading errors and routing
        webView.webViewClient = object : WebViewClient() {
            // Called for page navigations, not for the loadUrl calls made from this activity.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                if (handleExternalUrl(uri)) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            // Runs on a background thread for every request. /assets/game.html is served from the
            // asset game.html and any other path on the appassets domain, such as /img/a.png, from
            // the asset with that relative path; a null result lets other hosts load normally.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // Secure Asset mapping
                if (request != null) {
                    val intercept = assetLoader.shouldInterceptRequest(request.url)
                    if (intercept != null) {
                        return intercept
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Written on the UI thread and read by the bridge on another thread, which is why
                // the field is volatile; it changes as soon as a new load starts, before that page
                // finishes.
                currentPageUrl = url
                Log.d("BelvovikNative", "Page started: $url")
            }

            // Runs after every finished load in the main WebView, whatever its origin; when the
            // page has no updateVersionDisplay the global is still set.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("BelvovikNative", "Page loaded successfully: $url")
                
                // Dynamically retrieve app version from package info and push it to the web page version badges
                try {
                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    val vName = pInfo?.versionName ?: "1.1"
                    // longVersionCode exists from API 28; older releases use the deprecated int
                    // code. With version name 1.3 and code 7, the string is "1.3 (Build 7)".
                    val vCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        pInfo?.longVersionCode ?: 2L
                    } else {
                        @Suppress("DEPRECATION")
                        (pInfo?.versionCode?.toLong() ?: 2L)
                    }
                    val fullVer = "$vName (Build $vCode)"
                    
                    // Inject version directly on the main game page
                    view?.evaluateJavascript(
                        "window.NATIVE_APP_VERSION = '$fullVer'; " +
                        "if (typeof updateVersionDisplay === 'function') { updateVersionDisplay('$fullVer'); }",
                        null
                    )
                } catch (e: Exception) {
                    Log.w("BelvovikNative", "Could not query package info for version", e)
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures are logged; errors for images, scripts and other
                // subresources are ignored here.
                if (request != null && request.isForMainFrame) {
                    Log.e("BelvovikNative", "WebView Main Frame Error: ${error?.description} (Code: ${error?.errorCode})")
                }
            }
        }
    }

    // Handle physical back-button navigation within WebView; without history, back leaves the app
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // When history exists but the current URL is null, blank or an about: page, back does
        // nothing at all: no goBack and no finish.
        if (webView.canGoBack()) {
            // Block back if currently on empty blank pages (e.g. blank popup placeholder)
            val currentUrl = webView.url ?: ""
            if (currentUrl.isNotBlank() && !currentUrl.startsWith("about:")) {
                webView.goBack()
            }
        } else {
            // With no WebView history, the default behavior finishes the activity.
            super.onBackPressed()
        }
    }

    // Bridge interface accessible via window.AndroidNative in the web page
    inner class AndroidNativeBridge {
        
        // Only the bundled game page may use the bridge, not outside pages loaded in the same WebView
        private fun calledByGamePage(): Boolean {
            // Before any page has started, currentPageUrl is null and all bridge calls are
            // refused.
            val page = currentPageUrl ?: return false
            return hasGameOrigin(Uri.parse(page))
        }

        /**
         * Save log JSON text file directly to the device Downloads folder.
         * Compatible with Android Scoped Storage (Android 10+).
         */
        @JavascriptInterface
        fun saveLogFile(filename: String?, jsonContent: String?): Boolean {
            // Bridge methods run on a WebView background thread, not the UI thread, so the toasts
            // below are posted with runOnUiThread.
            if (!calledByGamePage()) {
                Log.w("BelvovikNative", "saveLogFile refused for page: $currentPageUrl")
                return false
            }
            if (jsonContent == null) {
                Log.e("BelvovikNative", "saveLogFile failed: jsonContent is null")
                return false
            }

            try {
                // Secure filename
                val cleanFilename = if (filename.isNullOrBlank()) {
                    "belvovik_log_${System.currentTimeMillis()}.json"
                } else {
                    // Every character outside letters, digits, dot, underscore and hyphen becomes
                    // an underscore, so "../my log" becomes ".._my_log", then ".._my_log.json";
                    // "report.JSON" is kept because the suffix test ignores case. A blank or null
                    // name gets belvovik_log_ plus the current milliseconds.
                    val safe = filename.replace(Regex("[^a-zA-Z0-9._-]"), "_")
                    if (!safe.endsWith(".json", ignoreCase = true)) {
                        "$safe.json"
                    } else {
                        safe
                    }
                }

                // Write to Downloads folder using Storage Strategies
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped Storage (Android 10+)
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, cleanFilename)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }

                    val resolver = contentResolver
                    // A null insert result is turned into an IOException, which reaches the catch
                    // below and returns false.
                    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: throw IOException("Failed to create new MediaStore record.")

                    // use closes the stream even if the write throws; a null stream is also raised
                    // as an IOException.
                    resolver.openOutputStream(uri).use { outputStream ->
                        if (outputStream != null) {
                            outputStream.write(jsonContent.toByteArray(Charsets.UTF_8))
                            outputStream.flush()
                        } else {
                            throw IOException("Failed to open output stream.")
                        }
                    }
                } else {
                    // Legacy Storage (Android 9 and below)
                    @Suppress("DEPRECATION")
                    val publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        ?: filesDir
                    
                    // Writes to the public Downloads folder, or to the app's private files
                    // directory when that folder is null; FileOutputStream replaces any existing
                    // file with the same name.
                    val file = File(publicDir, cleanFilename)
                    FileOutputStream(file).use { outputStream ->
                        outputStream.write(jsonContent.toByteArray(Charsets.UTF_8))
                        outputStream.flush()
                    }
                }

                runOnUiThread {
                    Toast.makeText(this@MainActivity, "הלוג נשמר בהורדות: $cleanFilename", Toast.LENGTH_LONG).show()
                }
                Log.i("BelvovikNative", "Log successfully saved to downloads: $cleanFilename")
                // true is returned only after the bytes have been written and flushed.
                return true

            } catch (e: Exception) {
                // Any failure, including a storage exception on older releases, ends here: the
                // error is logged, a toast is shown and false goes back to the page.
                Log.e("BelvovikNative", "Failed to save log file: $filename", e)
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "שגיאה בשמירת קובץ הלוג", Toast.LENGTH_SHORT).show()
                }
                return false
            }
        }

        /**
         * Invoke Android Native Share Sheet directly with any shared text string.
         */
        @JavascriptInterface
        fun shareText(title: String?, text: String?): Boolean {
            if (!calledByGamePage()) {
                Log.w("BelvovikNative", "shareText refused for page: $currentPageUrl")
                return false
            }
            // A null or whitespace-only text is refused before any UI is shown.
            val shareText = text ?: ""
            if (shareText.isBlank()) {
                Log.w("BelvovikNative", "shareText called with blank text")
                return false
            }

            // A null or blank title is replaced with a fixed default chooser title.
            val safeTitle = if (title.isNullOrBlank()) "שתף הזמנה לשיטהאד" else title

            runOnUiThread {
                try {
                    val sendIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, shareText)
                    }
                    startActivity(Intent.createChooser(sendIntent, safeTitle))
                } catch (e: Exception) {
                    Log.e("BelvovikNative", "Failed to launch native share sheet", e)
                }
            }
            // Returns true as soon as the chooser is posted to the UI thread, so a later launch
            // failure is only logged and the page still sees true.
            return true
        }
    }

    // --- SMART AUDIO ROUTING ---
    private var audioManager: AudioManager? = null
    /**
     * Kept so onDestroy can unregister the same callback instance.
     */
    private var audioDeviceCallback: AudioDeviceCallback? = null

    private fun setupSmartAudioRouting() {
        // When the audio service is unavailable, the method returns before setting the mode or
        // registering callbacks, and every later audio step sees a null manager and does nothing.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return

        // 1. Active game session sound routing
        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
        // While this activity is in front, the volume keys adjust the voice-call stream used in
        // communication mode.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        // 2. Perform immediate initial check
        updateAudioRoute()

        // 3. Register dynamic device hot-plug / un-plug audio adapter callbacks
        audioDeviceCallback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                Log.d("BelvovikAudio", "Audio devices connected - updating smart route")
                updateAudioRoute()
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                Log.d("BelvovikAudio", "Audio devices disconnected - updating smart route")
                updateAudioRoute()
            }
        }
        // A null handler delivers device callbacks on the main looper's thread.
        audioManager?.registerAudioDeviceCallback(audioDeviceCallback, null)
    }

    /**
     * Called at setup and on every device change; it picks a route fresh each time rather than
     * tracking earlier choices.
     */
    private fun updateAudioRoute() {
        val audioManager = this.audioManager ?: return

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ supports setCommunicationDevice
                val devices = audioManager.availableCommunicationDevices
                // Priority is Bluetooth SCO or BLE, then wired or USB headsets, then the built-in
                // speaker: with both a wired headset and a Bluetooth SCO device present, Bluetooth
                // wins. If none is offered, the route is left unchanged.
                val targetDevice = devices.find { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET || it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER }
                    ?: devices.find { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
                    ?: devices.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

                if (targetDevice != null) {
                    val success = audioManager.setCommunicationDevice(targetDevice)
                    Log.d("BelvovikAudio", "Smart audio route set to ${targetDevice.productName} (type=${targetDevice.type}), success=$success")
                }
            } else {
                // Legacy Android < 12
                val hasHeadphones = audioManager.isWiredHeadsetOn || audioManager.isBluetoothScoOn || audioManager.isBluetoothA2dpOn
                // Below Android 12 only the speakerphone flag is toggled: on when no wired, SCO or
                // A2DP output is active, off otherwise.
                audioManager.isSpeakerphoneOn = !hasHeadphones // true = built-in speaker, false = headphones/bluetooth mic
                Log.d("BelvovikAudio", "Legacy audio route: isSpeakerphoneOn=${!hasHeadphones}")
            }
        } catch (e: Exception) {
            // Routing failures are logged and never stop the game.
            Log.w("BelvovikAudio", "Error updating smart audio route", e)
        }
    }

    /**
     * Undoes setupSmartAudioRouting before super.onDestroy: it unregisters the device callback,
     * clears the chosen communication device on Android 12 and later and restores MODE_NORMAL; if
     * setup returned early, each step finds null and is skipped.
     */
    override fun onDestroy() {
        audioDeviceCallback?.let {
            audioManager?.unregisterAudioDeviceCallback(it)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager?.clearCommunicationDevice()
        }
        audioManager?.mode = AudioManager.MODE_NORMAL
        super.onDestroy()
    }
}

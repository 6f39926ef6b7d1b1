/*
 * Wraps the site at the start_url resource in a full-screen WebView and puts a device-credential
 * lock over it while the user is signed in. The WebView's clients keep app and payment pages in
 * the view, send other main-frame links to outside apps, show script popups in dialogs and hand
 * downloads to DownloadManager. After each app-host page loads, a script checks the page for a
 * logout link and stores the result as the signed-in flag. onStop shows the lock overlay and
 * onResume prompts once per lock. promptUnlock tries PhoneLock.start first and falls back to the
 * system credential screen, and the locked, promptedThisLock and PhoneLock.inProgress flags keep
 * the two paths from overlapping.
 */
package com.obtaria.property

import android.Manifest
import android.app.DownloadManager
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Message
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {
    /**
     * Keeps the four download-listener values together so a download can wait for the storage
     * permission result and then resume unchanged.
     */
    private data class DownloadRequest(
        val url: String,
        val userAgent: String,
        val contentDisposition: String,
        val mimeType: String,
    )

    /**
     * Lazy because getSharedPreferences needs the activity context, which exists only after the
     * activity is attached. In this code it stores only the signed-in flag.
     */
    private val prefs by lazy { getSharedPreferences("hexahome", MODE_PRIVATE) }
    private var webView: WebView? = null
    private var lockOverlay: View? = null
    private var lockMessage: TextView? = null
    /**
     * True while the overlay is showing. While it is set, back presses are ignored and
     * promptUnlock is allowed to run.
     */
    private var locked = false
    /**
     * Limits the automatic prompt in onResume to once per lock. If the user cancels, they must tap
     * Unlock instead of being prompted again on every resume.
     */
    private var promptedThisLock = false
    /**
     * Time of the last unlock from elapsedRealtime. onStop skips relocking within 1500 ms of it.
     * For example, an unlock at 10,000 ms followed by a stop at 11,200 ms gives 1,200, so no lock
     * is shown.
     */
    private var unlockedAt = 0L
    /**
     * Signal handed back by PhoneLock through onSignal. It is cancelled before a new prompt, on
     * sign-out and on destroy.
     */
    private var unlockSignal: CancellationSignal? = null
    /**
     * Holds at most one download while the permission dialog is open. A second download in that
     * time replaces the first.
     */
    private var pendingDownload: DownloadRequest? = null

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity starts. Any result clears the in-progress flag, but only RESULT_OK
     * unlocks. A cancel leaves the overlay up with promptedThisLock still set.
     */
    private val keyguardLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        PhoneLock.inProgress = false
        if (result.resultCode == RESULT_OK) unlock()
    }

    /**
     * Takes and clears the pending request before acting on it. A grant with no pending request
     * does nothing, and a denial only shows the toast.
     */
    private val storageLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = pendingDownload
        pendingDownload = null
        if (granted && request != null) {
            enqueueDownload(request)
        } else if (!granted) {
            Toast.makeText(this, "Allow storage so HexaHome can save the file.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#E7F7F5")) }
        setContentView(root)

        val errorView = TextView(this).apply {
            setPadding(48, 64, 48, 48)
            textSize = 16f
            setTextColor(Color.parseColor("#14352C"))
            visibility = View.GONE
        }
        root.addView(errorView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        val progress = ProgressBar(this)
        root.addView(
            progress,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )

        // Creating a WebView can throw when the system WebView provider is missing or unusable. If
        // that happens, webView stays null and only the error text is shown.
        runCatching {
            val view = WebView(this)
            webView = view
            // Inserted at index 0 so the error text and progress bar, added earlier, are drawn
            // above the page.
            root.addView(view, 0, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            prepareWeb(view, progress, errorView)
            view.loadUrl(getString(R.string.start_url))
        }.onFailure {
            progress.visibility = View.GONE
            errorView.visibility = View.VISIBLE
            errorView.text = "HexaHome could not open its viewer. Update Android System WebView in the Play Store, then open the app again."
        }

        // Built once and kept hidden. lockScreen also assigns lockMessage as a side effect, so it
        // must run before any prompt can show a message.
        lockOverlay = lockScreen().also {
            root.addView(it, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }
        // Relocks on launch when an earlier session left the signed-in flag set.
        if (signedIn() && PhoneLock.available(this)) showLock()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While locked, back neither navigates the page nor finishes the activity behind
                // the overlay.
                if (locked) return
                val web = webView
                if (web != null && web.canGoBack()) {
                    web.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        if (locked && !PhoneLock.inProgress && !promptedThisLock) promptUnlock()
    }

    override fun onStop() {
        // The lock is skipped while a credential prompt is in progress, because that prompt can
        // itself stop this activity. It is also skipped during the 1500 ms grace period after an
        // unlock.
        if (
            signedIn() &&
            PhoneLock.available(this) &&
            !PhoneLock.inProgress &&
            SystemClock.elapsedRealtime() - unlockedAt >= 1500
        ) {
            showLock()
        }
        super.onStop()
    }

    private fun prepareWeb(web: WebView, progress: ProgressBar, errorView: TextView) {
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(web, true)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            // Removes the "; wv" token that Android WebView adds to its user agent, so the site
            // receives the ordinary browser user agent. Popups copy this string.
            userAgentString = userAgentString.replace("; wv", "")
        }
        web.webChromeClient = chromeClient(web)
        web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            saveDownload(url, userAgent, contentDisposition, mimeType)
        }
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
                rememberSession(view, url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of images, scripts or frames are ignored. Only a failed main-frame load
                // replaces the page with the connection message.
                if (!request.isForMainFrame) return
                progress.visibility = View.GONE
                errorView.visibility = View.VISIBLE
                errorView.text = "HexaHome could not reach the sign-in page. Check the internet connection and open the app again."
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url ?: return false
                // Subframe navigations always stay in the WebView. Main-frame navigations that
                // fail staysInApp go to another app, and returning true cancels them here.
                if (!request.isForMainFrame) return false
                return if (staysInApp(uri)) false else {
                    openOutside(uri)
                    true
                }
            }
        }
    }

    private fun chromeClient(host: WebView): WebChromeClient = object : WebChromeClient() {
        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
            // A dialog cannot be shown while finishing, so the alert is cancelled right away,
            // which lets the page script continue.
            if (isFinishing) {
                result.cancel()
                return true
            }
            // OK confirms and dismissing by back or outside tap cancels, so the script waiting on
            // the alert gets an answer either way.
            AlertDialog.Builder(this@MainActivity)
                .setMessage(message ?: "")
                .setPositiveButton("OK") { _, _ -> result.confirm() }
                .setOnCancelListener { result.cancel() }
                .show()
            return true
        }

        // Shows each script-opened window in a dialog with its own WebView. That WebView uses the
        // same global cookie store and the host's user agent, so the popup shares the session.
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean {
            val popup = WebView(this@MainActivity)
            val cookies = CookieManager.getInstance()
            cookies.setAcceptCookie(true)
            cookies.setAcceptThirdPartyCookies(popup, true)
            popup.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
                userAgentString = host.settings.userAgentString
            }
            val dialog = AlertDialog.Builder(this@MainActivity).setView(popup).create()
            popup.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val uri = request.url ?: return false
                    // Once the popup navigates back to an app host, the page loads in the main
                    // view and the dialog closes. Navigations to other hosts continue inside the
                    // popup.
                    return if (isAppHost(uri)) {
                        host.loadUrl(uri.toString())
                        dialog.dismiss()
                        true
                    } else false
                }
            }
            popup.webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView) {
                    dialog.dismiss()
                }
            }
            // Every way of closing the dialog (an app-host redirect, window.close or back) passes
            // through dismiss, so the popup WebView is destroyed exactly there.
            dialog.setOnDismissListener { popup.destroy() }
            dialog.show()
            (resultMsg.obj as WebView.WebViewTransport).webView = popup
            resultMsg.sendToTarget()
            return true
        }
    }

    private fun rememberSession(view: WebView?, url: String?) {
        // Returns early on a null URL or unparsable input. Only app-host pages update the flag, so
        // payment pages leave it as it was.
        val uri = Uri.parse(url ?: return) ?: return
        if (!isAppHost(uri) || view == null) return
        // evaluateJavascript delivers the result JSON-encoded, so a returned 'in' arrives as
        // "\"in\"". Any other result, including null, stores false.
        view.evaluateJavascript(SIGNED_IN_JS) { raw ->
            prefs.edit().putBoolean(KEY_SIGNED_IN, raw == "\"in\"").apply()
        }
    }

    /**
     * Non-web schemes such as mailto or tel always open outside. Example: a link from
     * checkout.stripe.com to a bank's site stays in the app because the current page is a payment
     * host, while a link from obtaria.com to another site opens outside.
     */
    private fun staysInApp(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        if (isAppHost(uri) || isPaymentHost(uri)) return true

        // Links followed from a payment page stay in the app; other outbound links open outside.
        val current = webView?.url?.let { Uri.parse(it) } ?: return false
        return isPaymentHost(current)
    }

    private fun isAppHost(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        return host == "obtaria.com" || host == "www.obtaria.com" ||
            host == "localhost" || host == "10.0.2.2"
    }

    private fun isPaymentHost(uri: Uri): Boolean {
        // The leading dot in each suffix check rejects look-alikes. For example, js.stripe.com
        // matches but notstripe.com does not.
        val host = uri.host?.lowercase() ?: return false
        return host == "stripe.com" || host.endsWith(".stripe.com") ||
            host == "paypal.com" || host.endsWith(".paypal.com") ||
            host == "paypalobjects.com" || host.endsWith(".paypalobjects.com")
    }

    private fun openOutside(uri: Uri) {
        // When no app can open the URI, the exception is swallowed, and the navigation has already
        // been cancelled in the WebView.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
    }

    private fun saveDownload(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
    ) {
        val request = DownloadRequest(url, userAgent, contentDisposition, mimeType)
        // Saving to the public Downloads folder needs this permission only below Android 10, so
        // newer versions enqueue directly.
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            pendingDownload = request
            storageLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        enqueueDownload(request)
    }

    private fun enqueueDownload(request: DownloadRequest) {
        runCatching {
            // Picks the name from Content-Disposition, the URL and the MIME type. The same name is
            // used for the notification title and the saved file.
            val filename = URLUtil.guessFileName(
                request.url,
                request.contentDisposition,
                request.mimeType,
            )
            val download = DownloadManager.Request(Uri.parse(request.url)).apply {
                // DownloadManager makes its own HTTP request, so the WebView's cookies and user
                // agent are copied to keep the download inside the signed-in session.
                CookieManager.getInstance().getCookie(request.url)?.let {
                    addRequestHeader("Cookie", it)
                }
                addRequestHeader("User-Agent", request.userAgent)
                setMimeType(request.mimeType)
                setTitle(filename)
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(download)
            Toast.makeText(this, "Saving $filename", Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(this, "HexaHome could not save that file.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The overlay is clickable, so touches are consumed and never reach the WebView underneath.
     */
    private fun lockScreen(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(Color.parseColor("#E7F7F5"))
        setPadding(72, 180, 72, 72)
        visibility = View.GONE
        isClickable = true

        addView(ImageView(this@MainActivity).apply {
            setImageResource(R.drawable.ic_launcher)
            setBackgroundColor(Color.WHITE)
        }, LinearLayout.LayoutParams(220, 220))

        addView(TextView(this@MainActivity).apply {
            text = "HexaHome is locked"
            textSize = 26f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor("#122033"))
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = 48 })

        addView(TextView(this@MainActivity).apply {
            text = "Confirm with this phone’s fingerprint, face, or PIN. Your HexaHome login stays until you sign out."
            textSize = 16f
            setTextColor(Color.parseColor("#667085"))
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = 16 })

        lockMessage = TextView(this@MainActivity).apply {
            textSize = 16f
            setTextColor(Color.parseColor("#122033"))
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        addView(lockMessage, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = 24 })

        addView(Button(this@MainActivity).apply {
            text = "Unlock"
            isAllCaps = false
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#0F9D91"))
            setOnClickListener { promptUnlock() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (52 * resources.displayMetrics.density).toInt(),
        ).apply { topMargin = (28 * resources.displayMetrics.density).toInt() })

        addView(Button(this@MainActivity).apply {
            text = "Sign out"
            isAllCaps = false
            setTextColor(Color.parseColor("#0F9D91"))
            setBackgroundColor(Color.TRANSPARENT)
            setOnClickListener { signOut() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = 8 })
    }

    /**
     * Calling it again while locked does nothing. A new lock resets promptedThisLock so the next
     * onResume prompts again.
     */
    private fun showLock() {
        if (locked) return
        locked = true
        promptedThisLock = false
        lockMessage?.visibility = View.GONE
        lockOverlay?.visibility = View.VISIBLE
        // Raises the overlay above every other child of the root layout.
        lockOverlay?.bringToFront()
    }

    /**
     * Records the unlock time for the onStop grace period and clears every lock flag, whether the
     * unlock came from PhoneLock, the keyguard or sign-out.
     */
    private fun unlock() {
        unlockedAt = SystemClock.elapsedRealtime()
        locked = false
        promptedThisLock = false
        PhoneLock.inProgress = false
        lockOverlay?.visibility = View.GONE
    }

    private fun promptUnlock() {
        // Refuses a second prompt while one is in progress, and any prompt while unlocked.
        if (!locked || PhoneLock.inProgress) return
        promptedThisLock = true
        lockMessage?.visibility = View.GONE
        // Any previous PhoneLock prompt is cancelled before a new one starts.
        unlockSignal?.cancel()
        val started = PhoneLock.start(
            activity = this,
            onSuccess = { unlock() },
            onError = { message ->
                if (message.isNotBlank()) {
                    lockMessage?.text = message
                    lockMessage?.visibility = View.VISIBLE
                }
            },
            onSignal = { signal -> unlockSignal = signal },
        )
        // When PhoneLock.start returns false, the system credential screen is used instead.
        if (!started) launchKeyguard()
    }

    private fun launchKeyguard() {
        val systemKeyguard = getSystemService(KeyguardManager::class.java)
        val intent = systemKeyguard?.createConfirmDeviceCredentialIntent(
            "Unlock HexaHome",
            "Use your fingerprint, face, or phone PIN",
        )

        if (intent == null) {
            // No secure screen lock is set up on this phone.
            PhoneLock.inProgress = false
            lockMessage?.text = "Set a PIN, pattern, fingerprint, or face unlock on this phone, then try again."
            lockMessage?.visibility = View.VISIBLE
            return
        }
        // Set before launching so that the stop caused by the credential screen does not relock
        // and onResume does not prompt again. The launcher callback clears it.
        PhoneLock.inProgress = true
        keyguardLauncher.launch(intent)
    }

    private fun signOut() {
        // Sign-out ends any open prompt, clears the stored flag and hides the overlay. It then
        // loads the start page with logout=1 so the site ends its session too.
        unlockSignal?.cancel()
        PhoneLock.inProgress = false
        prefs.edit().putBoolean(KEY_SIGNED_IN, false).apply()
        unlock()
        webView?.loadUrl(getString(R.string.start_url) + "?logout=1")
    }

    /**
     * Defaults to false, so the lock stays off until a page has reported a signed-in state.
     */
    private fun signedIn() = prefs.getBoolean(KEY_SIGNED_IN, false)

    override fun onDestroy() {
        unlockSignal?.cancel()
        // PhoneLock.inProgress is read through the PhoneLock name rather than this instance, so it
        // is reset here to keep a later instance from seeing a stale prompt.
        PhoneLock.inProgress = false
        webView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
        webView = null
        super.onDestroy()
    }

    companion object {
        private const val KEY_SIGNED_IN = "signed_in"
        /**
         * Returns 'in' when some link's href contains logout=1 and either its whitespace-collapsed
         * lowercase text is "log out" or its class contains "login". For example, a link with href
         * "/?logout=1" and text "Log  Out" gives 'in'.
         */
        private const val SIGNED_IN_JS = """
            (function(){
              var links = document.querySelectorAll('a');
              for (var i = 0; i < links.length; i++) {
                var href = links[i].getAttribute('href') || '';
                var text = (links[i].textContent || '').replace(/\s+/g, ' ').trim().toLowerCase();
                if (href.indexOf('logout=1') >= 0 && (text === 'log out' || links[i].className.indexOf('login') >= 0)) return 'in';
              }
              return 'out';
            })()
        """
    }
}

/*
 * Robolectric tests of the activity's WebView shell. They cover its launch setup, the spinner and
 * error text, how links are routed inside or out of the app, page alerts, popups, downloads,
 * sign-in tracking and back navigation. No real page ever loads, so each test launches a fresh
 * activity and calls the WebViewClient, WebChromeClient and DownloadListener that ShadowWebView
 * recorded. @Before gives WebView settings a device-like default user agent, and @After restores
 * it along with SDK_INT, which some tests overwrite by reflection.
 */
package com.obtaria.property

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Captured when the test instance is created, before any test body changes SDK_INT, so
     * restore() can put the real level back.
     */
    private val sdk = Build.VERSION.SDK_INT

    /**
     * The string has the same shape as a device WebView agent, including the "; wv" token, so the
     * launch test can check how the activity rewrites it.
     */
    @Before
    fun webViewUserAgent() = RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15; wv) Chrome/131")

    @After
    fun restore() {
        RoboWebSettings.setDefaultUserAgentOverride(null)
        // Without this, a test that set SDK_INT to an older level would carry that level past its
        // own end.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    @Test
    fun launchOpensTheSiteInAFullScreenWebView() {
        val activity = launch().get()
        val web = activity.web
        // The app's start page must be the URL loaded during launch.
        assertEquals("https://obtaria.com/", shadowOf(web).lastLoadedUrl)
        assertEquals(MATCH_PARENT to MATCH_PARENT, web.layoutParams.width to web.layoutParams.height)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled && web.settings.supportMultipleWindows())
        // The default "(Linux; Android 15; wv)" becomes "(Linux; Android 15)": only the "; wv"
        // token is removed and the rest is kept.
        assertEquals("Mozilla/5.0 (Linux; Android 15) Chrome/131", web.settings.userAgentString)
        assertTrue(CookieManager.getInstance().acceptCookie())

        val spinner = activity.find<ProgressBar>()
        // The client callbacks are called directly because nothing renders. The spinner must show
        // when a page starts and hide when it finishes.
        shadowOf(web).webViewClient.onPageStarted(web, "https://obtaria.com/", null)
        assertEquals(View.VISIBLE, spinner.visibility)
        shadowOf(web).webViewClient.onPageFinished(web, "https://obtaria.com/")
        assertEquals(View.GONE, spinner.visibility)
    }

    @Test
    fun aFailedPageShowsTheErrorButAFailedSubresourceDoesNot() {
        val activity = launch().get()
        val web = activity.web
        // The same error object is passed to both calls, so only the main-frame flag decides the
        // outcome.
        val error = object : WebResourceError() {
            override fun getErrorCode() = 0
            override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed image in a subframe leaves the spinner running and shows no message.
        shadowOf(web).webViewClient.onReceivedError(web, request("https://obtaria.com/logo.png", mainFrame = false), error)
        assertEquals(View.VISIBLE, activity.find<ProgressBar>().visibility)
        assertFalse(activity.shows("could not reach the sign-in page"))

        // The same failure on the main frame stops the spinner and shows the connection message.
        shadowOf(web).webViewClient.onReceivedError(web, request("https://obtaria.com/"), error)
        assertEquals(View.GONE, activity.find<ProgressBar>().visibility)
        assertTrue(activity.shows("could not reach the sign-in page"))
    }

    @Test
    @Config(shadows = [NoWebView::class])
    fun withoutAWebViewTheViewerErrorShows() {
        val activity = launch().get()
        assertTrue(activity.shows("could not open its viewer"))
        assertEquals(View.GONE, activity.find<ProgressBar>().visibility)
    }

    @Test
    fun appAndPaymentLinksStayAndOtherLinksOpenOutside() {
        val activity = launch().get()
        val web = activity.web
        // false means the WebView keeps the navigation. true means the activity took the link and
        // started an ACTION_VIEW intent for it, which nextStartedActivity returns.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://www.obtaria.com/listing/7")))
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://checkout.stripe.com/pay")))
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://maps.example.com/")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://maps.example.com/", started.action to started.dataString)
    }

    @Test
    fun linkRoutingRules() {
        val activity = launch().get()
        val web = activity.web
        // Inverts shouldOverrideUrlLoading, so true means the link stays in the WebView.
        fun stays(url: String, mainFrame: Boolean = true) =
            !shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url, mainFrame))

        // A local development host, the payment hosts and their subdomains all stay inside.
        assertTrue(stays("http://localhost:8080/") && stays("https://stripe.com/") && stays("https://www.paypal.com/"))
        assertTrue(stays("https://paypalobjects.com/") && stays("https://www.paypalobjects.com/js/sdk.js"))
        // Hosts are matched as whole domain labels: a host that only ends with the same letters,
        // or one that begins with the app's domain, goes outside.
        assertFalse(stays("https://notstripe.com/") || stays("https://obtaria.com.example.net/"))
        // Non-web schemes go to another app, and the started intent carries the original URI.
        assertFalse(stays("mailto:help@obtaria.com"))
        assertEquals("mailto:help@obtaria.com", shadowOf(activity).nextStartedActivity.dataString)
        // Subframe navigations stay, whatever their host.
        assertTrue(stays("https://ads.example.com/frame", mainFrame = false))
        web.loadUrl("https://checkout.stripe.com/pay")
        // Once the WebView is on a payment page, a main-frame link to an unknown host also stays,
        // so a third-party step during checkout is not sent out.
        assertTrue(stays("https://bank.example.com/3ds"))

        // With no app to take a link, nothing happens.
        web.loadUrl("https://obtaria.com/")
        shadowOf(activity).clearNextStartedActivities()
        // With checkActivities(true), startActivity throws when no app resolves the intent. The
        // call must still report the link as handled and start nothing.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(stays("tel:+15550100"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pageAlertsShowAsDialogs() {
        val activity = launch().get()
        val web = activity.web
        val confirmed = mutableListOf<String>()
        // Builds a JsResult whose receiver records the message, and checks that onJsAlert returns
        // true, meaning the app shows the alert itself.
        fun alert(message: String) = JsResult { confirmed += message }.also {
            assertTrue(shadowOf(web).webChromeClient.onJsAlert(web, "https://obtaria.com/", message, it))
        }

        val saved = alert("Saved")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val again = alert("Saved again")
        val dialog = ShadowDialog.getLatestDialog()
        // Cancelling the second dialog must cancel its JsResult, not confirm it. idle() lets the
        // dialog's posted cancel handling run before the checks.
        dialog.cancel()
        idle()
        assertEquals(listOf("Saved"), confirmed)
        assertFalse(shadowOf(saved).wasCancelled())
        assertTrue(shadowOf(again).wasCancelled())

        // Once the activity is finishing, a new alert is cancelled at once and no new dialog
        // appears, so the latest dialog stays the earlier one.
        activity.finish()
        assertTrue(shadowOf(alert("Too late")).wasCancelled())
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun popupsOpenInADialogAndHandAppPagesBack() {
        val web = launch().get().web
        fun open(): Pair<WebView, Dialog> {
            // Mirrors what WebView passes to onCreateWindow: a Message whose obj is a
            // WebViewTransport. The client must put the new WebView into it and show it in a
            // dialog.
            val transport = web.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
            assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, message))
            return transport.webView!! to ShadowDialog.getLatestDialog()
        }

        val (popup, dialog) = open()
        assertTrue(dialog.isShowing)
        // The popup must carry the same rewritten user agent as the main WebView.
        assertEquals(web.settings.userAgentString, popup.settings.userAgentString)
        assertFalse(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://www.paypal.com/checkout")))
        // A payment page stays in the popup. An app URL is taken from it, loaded in the main
        // WebView, and after idle() the dialog is dismissed and the popup destroyed.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://obtaria.com/paid")))
        idle()
        assertEquals("https://obtaria.com/paid", shadowOf(web).lastLoadedUrl)
        assertFalse(dialog.isShowing)
        assertTrue(shadowOf(popup).wasDestroyCalled())

        val (closing, closingDialog) = open()
        // A page closing its own window goes through onCloseWindow and gets the same teardown.
        shadowOf(closing).webChromeClient.onCloseWindow(closing)
        idle()
        assertFalse(closingDialog.isShowing)
        assertTrue(shadowOf(closing).wasDestroyCalled())
    }

    @Test
    fun downloadsAreQueuedWithTheSessionCookies() {
        val activity = launch().get()
        val listener = shadowOf(activity.web).downloadListener
        // The cookie is set for the app's origin, so the queued request must copy it from
        // CookieManager.
        CookieManager.getInstance().setCookie("https://obtaria.com", "session=abc")
        // The Content-Disposition filename becomes the request title, the name of the file under
        // the public Download folder, and the toast text.
        listener.onDownloadStart("https://obtaria.com/files/7", "HexaAgent", "attachment; filename=\"lease.pdf\"", "application/pdf", 1)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val queued = shadowOf(manager.getRequest(0))
        assertEquals("lease.pdf", queued.title)
        assertTrue(queued.destination.path!!.endsWith("/Download/lease.pdf"))
        val headers = queued.requestHeaders.map { "${it.first}: ${it.second}" }
        assertTrue("Cookie: session=abc" in headers && "User-Agent: HexaAgent" in headers)
        assertEquals("Saving lease.pdf", ShadowToast.getTextOfLatestToast())

        // An ftp URL queues nothing and shows the failure toast, so the request count stays at 1.
        listener.onDownloadStart("ftp://obtaria.com/lease.pdf", "HexaAgent", "", "application/pdf", 1)
        assertEquals("HexaHome could not save that file.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, manager.requestCount)
    }

    @Test
    fun belowAndroid10TheStoragePermissionIsAskedFirst() {
        // Each call launches a new activity, then sets SDK_INT to P afterwards, so only the
        // download path sees the older level and must ask for storage first.
        fun download(answer: Int) {
            val activity = launch().get()
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
            shadowOf(activity.web).downloadListener.onDownloadStart("https://obtaria.com/a.pdf", "HexaAgent", "", "application/pdf", 1)
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
            // The answer goes back with the request code and permissions the activity used, as the
            // system would return them.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(answer))
        }
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java))

        // Denied: a toast explains the need and nothing is queued. Granted: the waiting download
        // is queued, giving one request.
        download(PackageManager.PERMISSION_DENIED)
        assertEquals("Allow storage so HexaHome can save the file.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, manager.requestCount)
        download(PackageManager.PERMISSION_GRANTED)
        assertEquals(1, manager.requestCount)
    }

    @Test
    fun appPagesRememberWhetherTheUserIsSignedIn() {
        val web = launch().get().web
        val client = shadowOf(web).webViewClient
        // Finishing an app page evaluates a script, and the string the page returns sets the saved
        // flag.
        client.onPageFinished(web, "https://obtaria.com/home")
        val appPageCheck = shadowOf(web).lastEvaluatedJavascriptCallback
        // evaluateJavascript passes a JSON-encoded value, so the string arrives in quotes.
        appPageCheck.onReceiveValue("\"in\"")
        assertTrue(signedIn())

        client.onPageFinished(web, "https://checkout.stripe.com/pay")
        // A payment page runs no check, so the last callback is still the earlier one.
        assertSame(appPageCheck, shadowOf(web).lastEvaluatedJavascriptCallback)

        // The www host also counts as an app page, and an "out" result clears the flag.
        client.onPageFinished(web, "https://www.obtaria.com/")
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"out\"")
        assertFalse(signedIn())
    }

    @Test
    fun backGoesBackInTheWebViewThenFinishes() {
        val activity = launch().get()
        // Two history entries let the first back press go back in the WebView. The second press
        // finds no history left and finishes the activity.
        shadowOf(activity.web).pushEntryToHistory("https://obtaria.com/")
        shadowOf(activity.web).pushEntryToHistory("https://obtaria.com/listing/7")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** A phone whose WebView cannot be made. */
    @Implements(WebView::class)
    class NoWebView : ShadowWebView() {
        /**
         * This runs while a WebView is being built, so the exception comes out of its constructor.
         */
        @Implementation
        override fun ensureProviderCreated(): Unit = throw IllegalStateException("no WebView installed")
    }
}

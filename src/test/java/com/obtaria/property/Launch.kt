/*
 * Test helpers for Robolectric that start the app the way the home screen does, set and read the
 * saved sign-in flag, and search the activity's view tree for views and text. Tests call launch()
 * first, then use web, find, shows and tap on the activity it returns. They call idle() after
 * anything that posts work to the main looper, and they build navigation requests with request()
 * to pass straight into the WebView's client.
 */
package com.obtaria.property

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the activity that the manifest registers as the launcher, as the home screen would. */
fun launch(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // The !! fails the test at once if the manifest declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
    // setup() runs the activity through create, start, resume and visible, so its views exist when
    // this returns.
    return Robolectric.buildActivity(launcher, intent).setup()
}

/** Stores the flag that a page on an app host leaves behind once the user has signed in. */
fun signIn() {
    // commit() writes synchronously, so the flag is already stored when the next launch reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences("hexahome", Context.MODE_PRIVATE)
        .edit().putBoolean("signed_in", true).commit()
}

/**
 * Reads false when the flag was never written or the preferences were cleared.
 */
fun signedIn(): Boolean = RuntimeEnvironment.getApplication()
    .getSharedPreferences("hexahome", Context.MODE_PRIVATE).getBoolean("signed_in", false)

/**
 * Pre-order and depth-first: the view comes first, then each child's subtree in index order; a
 * view that is not a ViewGroup gives a one-item list.
 */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { (0 until it.childCount).flatMap { i -> views(it.getChildAt(i)) } } ?: emptyList())

/**
 * first() throws when no view of type T exists; because the walk is pre-order, the outermost match
 * is returned.
 */
inline fun <reified T : View> MainActivity.find(): T = views(window.decorView).filterIsInstance<T>().first()

val MainActivity.web: WebView get() = find()

/**
 * FIND_VIEWS_WITH_TEXT matches text that contains the string, ignoring case, so the result can
 * include views with longer text.
 */
fun MainActivity.withText(text: String): List<View> = ArrayList<View>()
    .also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

/**
 * isShown also requires every ancestor to be visible, so text inside a hidden container does not
 * count.
 */
fun MainActivity.shows(text: String): Boolean = withText(text).any { it.isShown }

fun MainActivity.tap(label: String) {
    // Exact equality filters out the substring matches from withText; the cast assumes every match
    // is a TextView.
    withText(label).first { (it as TextView).text.toString() == label }.performClick()
}

/**
 * Runs only tasks that are already due; the looper clock does not move.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** A navigation request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    // Only the URL and the frame flag vary; every request looks like a tapped GET that is not a
    // redirect.
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

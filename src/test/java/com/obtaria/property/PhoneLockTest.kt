/*
 * Robolectric tests of the lock screen that covers the activity. It appears only for a signed-in
 * user on a phone that can authenticate, and it lifts once BiometricPrompt, or the system
 * credential screen, confirms the owner. PhoneLock.inProgress is shared by the whole process, so
 * @Before resets it and stores the sign-in flag before every test. The tests drive the prompt
 * through ShadowBiometricPrompt and call idle() so the callbacks posted to the main looper run
 * before the assertions. Some tests lower SDK_INT, and @After puts it back.
 */
package com.obtaria.property

import android.app.Activity
import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhoneLockTest {
    private val sdk = Build.VERSION.SDK_INT

    @Before
    fun signedInUser() {
        // PhoneLock is one object for the whole test run, like it is for the app's process.
        PhoneLock.inProgress = false
        signIn()
    }

    @After
    fun restore() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    /**
     * True when the lock's title text is visible.
     */
    private val MainActivity.locked get() = shows("HexaHome is locked")

    @Test
    fun theLockCoversTheAppUntilThePhoneConfirmsItsOwner() {
        val activity = launch().get()
        assertTrue(activity.locked)
        // The lock shows the launcher icon.
        assertEquals(R.drawable.ic_launcher, shadowOf(activity.find<ImageView>().drawable).createdFromResId)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        // Back is swallowed while the lock is up, so the activity keeps running.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertFalse(activity.locked)
    }

    @Test
    fun onlyASignedInUserOnASecuredPhoneIsLocked() {
        val app = RuntimeEnvironment.getApplication()
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        // A phone that cannot authenticate never locks, even for a signed-in user.
        biometrics.setCanAuthenticate(false)
        assertFalse(launch().get().locked)
        biometrics.setCanAuthenticate(true)
        // Clearing the preferences signs the user out, so no lock appears even though
        // authentication is possible again.
        app.getSharedPreferences("hexahome", 0).edit().clear().commit()
        assertFalse(launch().get().locked)
    }

    @Test
    fun leavingTheAppLocksItAgainAfterTheGracePeriod() {
        val controller = launch()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        // Stopping right after an unlock stays inside the grace period, so the app stays open.
        controller.pause().stop()
        assertFalse(controller.get().locked)

        controller.restart().resume()
        // Moving the looper clock forward 1500 ms before the next stop puts that stop past the
        // grace period, so the lock returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        controller.pause().stop()
        assertTrue(controller.get().locked)
    }

    @Test
    fun thePromptOpensOncePerLockAndAgainFromUnlock() {
        val controller = launch()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        idle()
        // A cancel shows no message line, not even an empty one.
        assertTrue(views(controller.get().window.decorView).none { it is TextView && it.isShown && it.text.isBlank() })

        controller.pause().resume()
        // Resuming after a cancel must not reopen the prompt; only tapping Unlock starts a new
        // one.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        controller.get().tap("Unlock")
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun promptErrorsShowTheirMessageOrTheDefaultText() {
        val activity = launch().get()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        idle()
        assertTrue(activity.shows("Too many attempts"))

        activity.tap("Unlock")
        // A blank error message falls back to the default text, and the lock stays up.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, " ")
        idle()
        assertTrue(activity.shows("Couldn't open phone security. Tap Unlock to try again."))
        assertTrue(activity.locked)
    }

    @Test
    fun whereThePromptCannotStartTheSystemCredentialScreenIsUsed() {
        val activity = launch().get()
        // The first prompt is cancelled before SDK_INT is set to Q, so the next Unlock tap takes
        // the path for older releases.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "")
        idle()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)

        activity.tap("Unlock")
        // When the keyguard reports the phone as not secure, the user is told to set up a screen
        // lock.
        assertTrue(activity.shows("Set a PIN, pattern, fingerprint, or face unlock on this phone"))

        val keyguard = shadowOf(activity.getSystemService(KeyguardManager::class.java))
        keyguard.setIsDeviceSecure(true)
        activity.tap("Unlock")
        val confirm = shadowOf(activity).nextStartedActivityForResult
        assertTrue(activity.locked)
        // A secure phone starts the credential confirmation for a result, and RESULT_OK lifts the
        // lock.
        shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_OK, null)
        assertFalse(activity.locked)
    }

    @Test
    fun signOutClearsTheSessionHidesTheLockAndCancelsThePrompt() {
        val activity = launch().get()
        activity.tap("Sign out")
        idle()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertFalse(signedIn())
        assertFalse(activity.locked)
        // Sign-out also sends the WebView to the logout URL.
        assertEquals("https://obtaria.com/?logout=1", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun aNewPromptCancelsTheOneBefore() {
        val activity = launch().get()
        // Reads the private signal of the prompt that opened at launch.
        val first = ReflectionHelpers.getField<CancellationSignal>(activity, "unlockSignal")
        // Another MainActivity being destroyed clears the shared flag while this prompt is open.
        PhoneLock.inProgress = false
        activity.tap("Unlock")
        assertTrue(first.isCanceled)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
    }
}

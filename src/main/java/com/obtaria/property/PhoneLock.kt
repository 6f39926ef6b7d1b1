/*
 * Confirms the phone owner with the platform biometric prompt, accepting weak biometrics or the
 * phone credential. available checks the same authenticator set that start requests; start reports
 * results through callbacks on the main thread. inProgress is set before prompting and cleared on
 * success, error or exception.
 */
package com.obtaria.property

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat

/**
 * Uses the system biometric/device-credential prompt to confirm the phone owner.
 */
object PhoneLock {
  @Volatile var inProgress = false

  /**
   * Any exception from the check counts as unavailable.
   */
  fun available(context: Context): Boolean = runCatching {
    BiometricManager.from(context).canAuthenticate(authenticators()) == BiometricManager.BIOMETRIC_SUCCESS
  }.getOrDefault(false)

  fun authenticators(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    } else {
      BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }

  fun start(
    activity: Activity,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
    onSignal: (CancellationSignal) -> Unit,
  ): Boolean {
    // Below Android R nothing is shown and false is returned, leaving inProgress unchanged.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
    return try {
      inProgress = true
      // The caller receives the signal before authenticate runs, so it can cancel the prompt.
      val signal = CancellationSignal().also(onSignal)
      val prompt = BiometricPrompt.Builder(activity)
        .setTitle("Unlock HexaHome")
        .setSubtitle("Use your fingerprint, face, or phone PIN")
        .setAllowedAuthenticators(authenticators())
        .build()
      prompt.authenticate(signal, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
          inProgress = false
          onSuccess()
        }
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
          inProgress = false
          // User, system and negative-button cancels give an empty message; other errors use the
          // system text, or the fallback when it is null or blank.
          val canceled = errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ||
            errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED ||
            errorCode == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON
          onError(if (canceled) "" else errString?.toString()?.ifBlank { null } ?: "Couldn't open phone security. Tap Unlock to try again.")
        }
      })
      // True only means the prompt launched, not that it succeeded.
      true
    } catch (_: Throwable) {
      inProgress = false
      false
    }
  }
}

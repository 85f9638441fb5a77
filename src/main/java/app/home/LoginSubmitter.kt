/*
 * Logs a login attempt, hashes the password as lowercase hex SHA-1 and passes it with the email to
 * the data manager's login. The result is posted to the login fragment's button as a
 * LoginResultTask, so that at least two seconds pass from the start of the attempt.
 */
package app.home

import app.analytics.Analytics
import app.tasks.LoginResultTask
import com.google.firebase.analytics.FirebaseAnalytics
import cz.dornetix.ikiosek.App
import java.security.MessageDigest

class LoginSubmitter(val password: String, val email: String, val fragment: LoginFragment) {

    suspend operator fun invoke() {
        FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("user_login_attempt", null)
        val start = System.currentTimeMillis()
        var hashString = ""
        try {
            val digest: MessageDigest = MessageDigest.getInstance("SHA-1")
            val result: ByteArray = digest.digest(password.toByteArray(charset("UTF-8")))
            val sb = StringBuilder()
            for (b in result) {
                // The %02x format turns each byte, negative ones included, into exactly two hex
                // digits, so the 20-byte SHA-1 digest becomes 40 characters.
                sb.append(String.format("%02x", b))
            }
            hashString = sb.toString()
        } catch (ex: Exception) {
        }
        val result = App.dataManager().loginUser(email, hashString)
        val delay = System.currentTimeMillis() - start
        // This keeps the wait to at least 2000 ms: a login taking 500 ms posts after a further
        // 1500 ms, and one taking 2500 ms posts at once.
        fragment.loginButton.postDelayed(LoginResultTask(fragment, result, 2), if (delay < 2000) 2000 - delay else 0)
    }
}

/*
 * Tests the login panel MainActivity shows while no user is saved, against StandInServer. Each
 * test waits for the panel to become visible before touching it, fills both fields with type, then
 * checks the button state, the error text and Prefs. The first test also follows a successful
 * login to the drawer header and to a fresh activity that must open straight at home.
 */
package cz.dornetix.ikiosek

import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import app.home.LoginFragment
import app.prefs.Prefs
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before fun startServer() = StandInServer.start()
    @After fun stopServer() = StandInServer.stop()

    /**
     * Null once a successful login has removed the fragment.
     */
    private fun MainActivity.loginFragment() = supportFragmentManager.findFragmentByTag("fr_login") as LoginFragment?

    private fun LoginFragment.type(email: String, password: String) {
        requireView().findViewById<TextInputLayout>(R.id.login_email).editText!!.setText(email)
        requireView().findViewById<TextInputLayout>(R.id.login_password).editText!!.setText(password)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a phone tall enough for an empty background around the form
    fun logInFromThePanel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.loginFragment()?.loginPanel?.visibility == View.VISIBLE }
        val login = activity.loginFragment()!!

        val email = login.requireView().findViewById<TextInputLayout>(R.id.login_email).editText!!
        assertTrue(email.requestFocus())
        val keyboard = activity.getSystemService(InputMethodManager::class.java)
        keyboard.showSoftInput(email, 0)
        val root = login.requireView()
        val y = root.findViewById<View>(R.id.scrollView).top / 2f // the panel's empty background above the form
        // A down and up pair at x 10 on that background is one tap, which must clear focus from
        // the e-mail field and hide the keyboard.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        settle(100)
        assertFalse(email.hasFocus() || shadowOf(keyboard).isSoftInputVisible)

        // The button stays disabled for an empty e-mail and for one that ends right after the @.
        login.type("", "Heslo123")
        assertFalse(login.loginButton.isEnabled)
        login.type("jana.novakova@", "Heslo123")
        assertFalse(login.loginButton.isEnabled)

        login.type("jana.novakova@example.cz", "spatne")
        assertTrue(login.loginButton.performClick())
        waitFor { login.errorText.visibility == View.VISIBLE }
        // A wrong password keeps the panel up, leaves the user logged out and ends the error
        // message with the code 401.
        assertTrue(login.errorText.text.toString(), login.errorText.text.startsWith("Wrong e-mail or password"))
        assertTrue(login.errorText.text.toString(), login.errorText.text.endsWith("401"))
        assertEquals(View.VISIBLE, login.loginPanel.visibility)
        assertFalse(Prefs.isLoggedIn(activity))

        login.type("jana.novakova@example.cz", "Heslo123")
        login.loginButton.performClick()
        // A correct login removes the fragment; the old reference still shows its panel GONE, and
        // the drawer header gets the account's name and e-mail.
        waitFor { activity.loginFragment() == null }
        assertEquals(View.GONE, login.loginPanel.visibility)
        val header = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Jana Nováková", header.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("jana.novakova@example.cz", header.findViewById<TextView>(R.id.subTitle).text.toString())

        activity.finish()
        // A new activity after finish must reach the home fragment with no login fragment, since
        // the login is remembered; settle(1000) gives a late login fragment time to appear.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { next.homeFragment!!.isAdded }
        settle(1000)
        assertNull(next.loginFragment())
    }

    @Test
    fun offlineLoginShowsNoConnectionAndStaysOnPanel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.loginFragment()?.loginPanel?.visibility == View.VISIBLE }
        // The network is removed only after the panel shows, so the failure comes from the login
        // attempt; the error then joins the no-connection text and code -3 on two lines, and
        // nothing is saved.
        @Suppress("DEPRECATION")
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val login = activity.loginFragment()!!
        login.type("jana.novakova@example.cz", "Heslo123")
        login.loginButton.performClick()
        waitFor { login.errorText.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.error_no_connection) + "\n" + activity.getString(R.string.error_code_param, -3),
            login.errorText.text.toString())
        assertFalse(Prefs.isLoggedIn(activity))
    }
}

/*
 * A fragment that shows a login form with email and password fields, validates them as the user
 * types and starts a login request when submitted. onCreateView binds the views, formats the
 * register text, wires the listeners and hides the form at first. attemptLogin checks the fields
 * again, locks input, animates the button and posts LoginRequestTask after a delay.
 * ButtonResizeAnimation shrinks the button into a round shape with a progress bar, or grows it
 * back; it relies on buttonWidth, which attemptLogin records before the shrink.
 */
package app.home

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.Transformation
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics

import app.issues.ButtonClickListener
import app.data.AppVersionUtils
import app.analytics.Analytics
import app.analytics.UiUtils
import app.login.LoginRequestTask
import app.ui.ErrorDelayTask
import app.ui.ErrorHideTask

import cz.dornetix.ikiosek.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

import kotlin.math.roundToInt

class LoginFragment : Fragment() {
    /**
     * Runs on the main thread and is cancelled in onDestroy, so it cannot be reused after the
     * fragment is destroyed.
     */
    val scope = CoroutineScope(Dispatchers.Main)

    /**
     * All view fields are assigned in onCreateView; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var transitionsContainer: ViewGroup
    private lateinit var logoPanel: ViewGroup
    lateinit var loginPanel: ViewGroup
    private lateinit var emailField: TextInputLayout
    private lateinit var passwordField: TextInputLayout
    private lateinit var buttonPanel: ViewGroup
    lateinit var loginButton: MaterialButton
    private lateinit var progressBar: ProgressBar
    lateinit var errorText: TextView

    /**
     * Width of the full-size button, saved by attemptLogin before shrinking so that
     * expandLoginButton can restore it; it stays 0 until the first attempt.
     */
    private var buttonWidth: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_login, container, false)

        // Logged every time the view is created, so again whenever the view is recreated.
        FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("user_login_start", null)

        transitionsContainer = view.findViewById(R.id.login_root)
        logoPanel = view.findViewById(R.id.logo_container)
        loginPanel = view.findViewById(R.id.login_panel)
        emailField = view.findViewById(R.id.login_email)
        passwordField = view.findViewById(R.id.login_password)
        buttonPanel = view.findViewById(R.id.button_panel)
        loginButton = view.findViewById(R.id.button)
        progressBar = view.findViewById(R.id.progressbar)
        errorText = view.findViewById(R.id.error_text)

        // On non-phone devices the scroll view gets a fixed width and height from dimensions
        // instead of its layout values.
        if(!AppVersionUtils.isPhone(requireContext())) {
            val scrollView = view.findViewById<ScrollView>(R.id.scrollView)
            val width = resources.getDimension(R.dimen.login_width_max)
            val heighth = resources.getDimension(R.dimen.login_heighth_max)
            scrollView.layoutParams.width = width.roundToInt()
            scrollView.layoutParams.height = heighth.roundToInt()
        }

        val logoLayoutParams = logoPanel.layoutParams as ViewGroup.MarginLayoutParams
        // Sets the logo's top and bottom margins from the navigation bar and status bar heights
        // that UiUtils reports; skipped when the fragment has no activity.
        activity?.let {
            val navigationBarHeight = UiUtils.getNavigationBarHeight(it)
            val statusBarHeight = UiUtils.getStatusBarHeight(it)
            logoLayoutParams.topMargin = navigationBarHeight
            logoLayoutParams.bottomMargin = statusBarHeight
        }

        // A tap on the root container goes to ResetClickListener.
        transitionsContainer.setOnClickListener(ResetClickListener(this))

        val registerView = view.findViewById<TextView>(R.id.register_text)
        val highlightColor = ContextCompat.getColor(view.context, R.color.accent)
        var response = registerView.text.toString()
        // For "Sign |up| now", startIndex is 5 and the second bar is at 8, so endIndex becomes 7.
        // After both bars are removed the text is "Sign up now", and the exclusive span 5 to 7
        // covers "up".
        if (!TextUtils.isEmpty(response)) {
            // set bold accent color to register text and delete formating characters
            var startIndex = -1
            var endIndex = -1
            val delimiter = "|"
            var index = response.indexOf(delimiter)
            if (index >= 0) {
                startIndex = index
                endIndex = response.indexOf(delimiter, index + 1)
                // With only one bar, endIndex stays -1, the bar is kept in the text and no span is
                // applied.
                if (endIndex >= 0) {
                    endIndex--
                    response = response.replace(delimiter, "")
                }
            }
            val spannableString = SpannableString(response)

            if (startIndex >= 0 && endIndex >= 0) {
                val foregroundColor = ForegroundColorSpan(highlightColor)
                spannableString.setSpan(foregroundColor, startIndex, endIndex, 0)
                val styleSpan = StyleSpan(Typeface.BOLD)
                spannableString.setSpan(styleSpan, startIndex, endIndex, 0)
            }
            registerView.text = spannableString
        }


        registerView.setOnClickListener(NoOpClickListener.INSTANCE)
        emailField.editText?.setOnEditorActionListener(EditorActionListener(this))
        // Each keystroke in either field re-runs validation, so the button's enabled state always
        // follows the current text.
        emailField.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateLoginButtonState()
            }
        })
        passwordField.editText?.setOnEditorActionListener(DoneActionListener(this))
        passwordField.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateLoginButtonState()
            }
        })
        loginButton.setOnClickListener(ButtonClickListener(this, 1))

        // The login panel starts hidden and the runnable is posted to run 700 ms later. INVISIBLE
        // keeps the progress bar's space in the layout, while GONE does not.
        loginPanel.visibility = View.GONE
        progressBar.visibility = View.INVISIBLE
        errorText.visibility = View.GONE

        view.postDelayed(ShowLoginPanelRunnable(this), 700)

        // Run once at creation, so the button starts disabled while the fields are empty.
        updateLoginButtonState()

        return view
    }

    override fun onResume() {
        super.onResume()
        val currentActivity = activity
        val bundle = Bundle()
        bundle.putString("screen_name", Analytics.SCREEN_LOGIN)
        // The class name is null when the fragment is not attached to an activity.
        bundle.putString("screen_class", currentActivity?.localClassName)
        FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("screen_view", bundle)
    }

    /**
     * Runs validation again because a keyboard action can reach here without a button tap; nothing
     * happens when the fields are invalid.
     */
    fun attemptLogin() {
        hideKeyboard()
        lockFieldFocus()

        updateLoginButtonState()

        if (loginButton.isEnabled) {
            // Stops repeated taps during the 500 ms before the request is posted.
            loginButton.isClickable = false
            buttonWidth = loginButton.width
            // When an error is showing, ErrorHideTask is posted now and ErrorDelayTask 500 ms
            // later instead of shrinking the button straight away.
            if (errorText.visibility == View.VISIBLE) {
                // hide previous Error message
                transitionsContainer.post(ErrorHideTask(this, 1))

                transitionsContainer.postDelayed(ErrorDelayTask(this, 1), 500)
            } else {
                shrinkLoginButton()
            }

            // Values are trimmed here, but updateLoginButtonState checks the untrimmed email, so
            // an email with a trailing space keeps the button disabled.
            val email: String = emailField.editText?.text?.trim().toString()
            val password: String = passwordField.editText?.text?.trim().toString()

            // Posted after the same 500 ms delay used on the error path. Note that the password is
            // passed before the email.
            loginButton.postDelayed(LoginRequestTask(this, password, email, 2), 500)
        }
    }

    /**
     * Shrinks the login button while logging in, or expands it back
     */
    private inner class ButtonResizeAnimation (
        private val shrink: Boolean
    ) : Animation(), Animation.AnimationListener {
        /**
         * Shrinking takes 400 ms with acceleration; expanding takes 600 ms with deceleration.
         */
        private val animationDuration: Long
        private val startWidth: Int
        private val endWidth: Int
        private val cornerSize: Float
        private val startCornerSize: Float
        private val startAlpha: Int
        private val endAlpha: Int
        private val whiteColor: Int

        init {
            val resources = loginButton.context.resources
            val endSize = resources.getDimension(R.dimen.login_buton_shrinked).toInt()
            whiteColor = ContextCompat.getColor(loginButton.context, R.color.white)
            animationDuration = if (shrink) 400 else 600
            startWidth = loginButton.width
            // When shrinking, the target is the round size from dimensions; when expanding, it is
            // the width saved in buttonWidth.
            endWidth = if (shrink) endSize else buttonWidth
            startAlpha = 255
            endAlpha = 0
            cornerSize = resources.getDimension(R.dimen.button_corner_radius)
            // Half the shrunk size is the radius that makes the shrunk button fully round, and it
            // is the upper limit for the corner radius.
            startCornerSize = endSize / 2f
            duration = animationDuration
            interpolator = if (shrink) AccelerateInterpolator() else DecelerateInterpolator()
            setAnimationListener(this)
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            super.applyTransformation(interpolatedTime, t)
            // The interpolator is applied to interpolatedTime again. At a value of 0.25, the three
            // derived values are 0.5, 0 and 0.5; at 0.75 they are 1.5, 0.5 and 0. The first is not
            // clamped, so it reaches 2.
            val interpolatedValue = interpolator.getInterpolation(interpolatedTime)
            val validInterpolatedVal_0_1 = interpolatedValue * 2
            val validInterpolatedVal_05_1 = (interpolatedValue - 0.5f).coerceAtLeast(0f) * 2
            val validInterpolatedVal_1_0 = (1 - validInterpolatedVal_0_1).coerceAtLeast(0f)
            val layoutParams = loginButton.layoutParams

            // 1. interpolate button width
            layoutParams.width = (startWidth + interpolatedValue * (endWidth - startWidth)).toInt()

            // 2. interpolate button text alpha
            val textAlpha = if (shrink) (startAlpha * validInterpolatedVal_1_0).toInt() else (endAlpha + validInterpolatedVal_05_1 * (255 - endAlpha)).toInt()
            loginButton.setTextColor(ColorUtils.setAlphaComponent(whiteColor, textAlpha))

            // 3. interpolate corner size
            var cornerSize = if (shrink) (this.cornerSize + validInterpolatedVal_0_1 * startCornerSize) else (this.cornerSize + (1 - validInterpolatedVal_05_1) * startCornerSize)
            // Clamps the radius between the normal button radius and the fully round radius.
            if (cornerSize < this.cornerSize) cornerSize = this.cornerSize
            if (cornerSize > startCornerSize) cornerSize = startCornerSize
            loginButton.cornerRadius = cornerSize.toInt()
            // Width changes through layout params only take effect after a new layout pass.
            loginButton.requestLayout()
        }

        override fun onAnimationStart(animation: Animation) {
            // Input is locked while the button shrinks and unlocked only when the expand animation
            // ends, so the fields stay disabled for the whole request.
            if (shrink) {
                loginButton.isClickable = false
                emailField.editText?.isEnabled = false
                emailField.editText?.isFocusable = false
                emailField.editText?.isFocusableInTouchMode = false
                emailField.editText?.clearFocus()
                passwordField.editText?.isEnabled = false
                passwordField.editText?.isFocusable = false
                passwordField.editText?.isFocusableInTouchMode = false
                passwordField.editText?.clearFocus()
            } else {
                progressBar.visibility = View.GONE
            }
        }

        override fun onAnimationEnd(animation: Animation) {
            if (shrink) {
                // The progress bar appears only once the button is fully round.
                progressBar.visibility = View.VISIBLE
            } else {
                loginButton.isClickable = true
                emailField.editText?.isEnabled = true
                emailField.editText?.isFocusable = true
                emailField.editText?.isFocusableInTouchMode = true

                passwordField.editText?.isEnabled = true
                passwordField.editText?.isFocusable = true
                passwordField.editText?.isFocusableInTouchMode = true
            }
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    // ---------------------------------------------------------------------------------------------
    // UI Helpers and Listeners
    // ---------------------------------------------------------------------------------------------

    /**
     * Drop the focus from the text fields, keeping them focusable
     */
    fun lockFieldFocus() {
        // Making both fields unfocusable before calling clearFocus leaves neither field able to
        // take the focus at that moment; focusability is restored right after.
        emailField.editText?.setFocusable(false)
        emailField.editText?.setFocusableInTouchMode(false)
        emailField.editText?.clearFocus()

        passwordField.editText?.setFocusable(false)
        passwordField.editText?.setFocusableInTouchMode(false)
        passwordField.editText?.clearFocus()

        emailField.editText?.setFocusable(true)
        emailField.editText?.setFocusableInTouchMode(true)

        passwordField.editText?.setFocusable(true)
        passwordField.editText?.setFocusableInTouchMode(true)
    }

    fun updateLoginButtonState() {
        val email = emailField.editText?.text
        // Both an empty and a null text count as invalid. The end icon is shown only for an email
        // that matches the pattern.
        val isEmailValid = !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()

        emailField.isEndIconVisible = isEmailValid

        // Only the password's non-blank check is applied; there are no length or content rules.
        val isPoasswordValid = passwordField.editText?.text?.let { it.isNotBlank() } ?: false

        // The button is enabled only when both fields are valid; attemptLogin relies on this flag.
        loginButton.isEnabled = isPoasswordValid && isEmailValid
    }

    fun hideKeyboard() {
        val imm = transitionsContainer.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window token of the root container, so this only works while the view is
        // attached.
        imm.hideSoftInputFromWindow(transitionsContainer.windowToken, 0)
    }

    fun shrinkLoginButton() {
        loginButton.startAnimation(ButtonResizeAnimation(true))
    }

    fun expandLoginButton() {
        loginButton.startAnimation(ButtonResizeAnimation(false))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Ends any coroutine still running in scope before the fragment goes away.
        scope.cancel()
        super.onDestroy()
    }
}

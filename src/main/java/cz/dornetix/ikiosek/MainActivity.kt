/*
 * Runs the app's main screen, a drawer-based activity that sets the night mode from stored
 * preferences, builds the toolbar and navigation drawer, then starts a version check on a
 * main-thread coroutine. The check's result decides what happens next. The AppUpdateFragment
 * either stays on screen, or it is removed so the HomePageFragment, a LoginFragment, an update
 * dialog or a rating prompt can appear. Rating prompts are spaced by a counter and a timestamp in
 * the "ikiosek" preferences, and the log methods raise that counter when the user defers. Library
 * state changes and each resume redraw the drawer header and the library footer.
 */
package cz.dornetix.ikiosek

import app.analytics.Analytics
import app.analytics.UiUtils
import analytics.UpdateClickListener
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.firebase.analytics.FirebaseAnalytics
import app.data.AppVersionUtils
import app.dialogs.DialogUtils
import app.home.AppUpdateFragment
import app.home.HomePageFragment
import app.home.LoginFragment
import app.issues.MainRateAppClickListener
import app.issues.MainScreenCancelListener
import app.issues.RatingNegativeOrEmailClickListener
import app.issues.RatingPositiveOrItemClickListener
import app.issues.RatingLaterOrMagazineClickListener
import app.issues.VersionCheckCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.library.Library
import navigation.DrawerMenuListener
import app.prefs.Prefs

class MainActivity: BaseActivity() {

  /**
   * Reused from the fragment manager under tag fr_hp after recreation, otherwise created in
   * onCreate. It is non-null from then on, and onNewIntent and onLibraryStateChanged forward to
   * it.
   */
  var homeFragment: HomePageFragment? = null
  /**
   * Scope on the main dispatcher that hosts the version check, so the fragment transactions it
   * performs run on the UI thread.
   */
  val coroutineScope = CoroutineScope(Dispatchers.Main)

  /**
   * Prompt spacing in days is ratingDaysOffset + count * ratingDaysMultiplier. A count of 0 waits
   * 5 days, 3 waits 26 and 11 waits 82. Once the count reaches ratingMaxCount (12), no prompt is
   * shown at all.
   */
  val ratingDaysOffset = 5
  val ratingDaysMultiplier = 7
  val ratingMaxCount = 12

  companion object {
    /**
     * Milliseconds in one day, 86,400,000. Divided by 24 it gives one hour, 3,600,000.
     */
    private const val day = 60L * 60L * 24L * 1000L
  }

  /**
   * Redraws the footer from the current library. The title shows an item count, and the subtitle
   * shows either the update in progress with a visible progress bar, or the last stored update
   * time with the bar hidden. The ?. calls skip any of these views the layout does not contain.
   */
  fun updateLibraryFooter() {
    val titleTv = findViewById<TextView>(R.id.footer_title)
    val subTitleTv = findViewById<TextView>(R.id.footer_subtitle)
    val progressbar = findViewById<LinearProgressIndicator>(R.id.footer_progressbar)
    val library = App.instance().library
    val count = library.itemCount()
    // Only an empty library that has not finished loading gets the error text. A loaded library
    // with zero items shows the zero form of the plural count.
    if (count == 0 && !library.loaded) {
      titleTv?.setText(R.string.error_library_empty)
    } else {
      val countText = resources.getQuantityString(R.plurals.items_count , count, count)
      val title = getString(R.string.library_items, countText)
      titleTv?.setText(title)
    }
    if (library.ready) {
      // Relies on LoadState ordering. States from Started up to, but not including, Partial2 show
      // the plain updating text, and Partial2 and later show the archive text.
      if (library.state >= Library.LoadState.Started && library.state < Library.LoadState.Partial2) {
        subTitleTv?.setText(R.string.library_updating)
      } else {
        subTitleTv?.setText(R.string.library_updating_archive)
      }
      subTitleTv?.setTextColor(ContextCompat.getColor(this, R.color.accent))
      subTitleTv?.alpha = 0.70f
      progressbar?.visibility = View.VISIBLE

    } else {
      // Key "6" is read as a millisecond timestamp, and its default of 0 selects the never-updated
      // text.
      val timestamp = getSharedPreferences("ikiosek", Context.MODE_PRIVATE).getLong("6", 0L)
      if (timestamp == 0L) {
        subTitleTv?.setText(R.string.library_never_updated)
      } else {
        val text = UiUtils.formatTimestamp(timestamp, this)
        val update = getString(R.string.library_updated, text)
        subTitleTv?.setText(update)
      }
      subTitleTv?.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
      subTitleTv?.alpha = 1.0f
      progressbar?.visibility = View.INVISIBLE
    }
  }

  /**
   * Fills the drawer header from two stored values, then redraws the footer, so a single call
   * refreshes both areas.
   */
  fun updateNavHeader() {
    val navigationView = findViewById<NavigationView>(R.id.nav_view)
    val headerView = navigationView.getHeaderView(0)
    val titleView = headerView.findViewById<TextView>(R.id.title)
    val subTitleView = headerView.findViewById<TextView>(R.id.subTitle)

    val appName = Prefs.getString("a", null, this)
    val appHeader = Prefs.getString("4", null, this)

    // TextUtils.isEmpty treats null and "" alike. With no stored name, the header value moves up
    // into the title and the subtitle is removed from the layout.
    if (TextUtils.isEmpty(appName)) {
      titleView.text = appHeader
      subTitleView.visibility = View.GONE
    } else {
      titleView.text = appName
      subTitleView.text = appHeader
      subTitleView.visibility = View.VISIBLE
    }
    updateLibraryFooter()
  }

  /**
   * Adds value to the stored rating counter read from key "rm", defaulting to 0. The callers in
   * this class pass 1 or 2.
   */
  fun incrementRatingCounter(value: Int){
    val currentCount = getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
      .getInt("rm", 0)
    val newCount = currentCount + value
    // Only the upper end is capped. For example, 11 + 2 is stored as 12, never 13, which keeps the
    // interval formula in showRatingDialogIfDue at or below its last step.
    val finalCount = if (newCount > ratingMaxCount) ratingMaxCount else newCount
    val editor = getSharedPreferences("ikiosek", Context.MODE_PRIVATE).edit()
    editor.putInt("rm", finalCount)
    editor.apply()
  }

  /**
   * A negative deferral counts double. Starting from 0, three such calls reach 6, which pushes the
   * next prompt to 5 + 6 * 7 = 47 days after the last one.
   */
  fun logRatingNegativeLater(isFromButton: Boolean) {
    incrementRatingCounter(2)
    val bundle = Bundle()
    bundle.putString("option", "negative_later")
    if (isFromButton) {
      bundle.putString("type", "button")
    }
    // The type key is added only when isFromButton is true, so events without it mark the other
    // calls.
    FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("app_rating", bundle)
  }

  fun logRatingPositiveLater(isFromButton: Boolean) {
    incrementRatingCounter(1)
    val bundle = Bundle()
    bundle.putString("option", "positive_later")
    if (isFromButton) {
      bundle.putString("type", "button")
    }
    FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("app_rating", bundle)  }

  fun logRatingLater(isFromButton: Boolean) {
    incrementRatingCounter(1)
    val bundle = Bundle()
    bundle.putString("option", "later")
    if (isFromButton) {
      bundle.putString("type", "button")
    }
    FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("app_rating", bundle)
  }

  /**
   * The menu key goes straight to onKeyDown or onKeyUp depending on its action, bypassing the
   * superclass dispatch. The drawer toggle therefore runs once per press, on the down event, and
   * all other keys take the normal path.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    val keyCode = event.keyCode
    val down = event.action == KeyEvent.ACTION_DOWN
    return if (keyCode == KeyEvent.KEYCODE_MENU) {
      if (down) onKeyDown(keyCode, event) else onKeyUp(keyCode, event)
    } else super.dispatchKeyEvent(event)
  }

  /**
   * Reloads home data only when there is a network and a home fragment. Inside run, library and
   * lastRefreshTime belong to the fragment. Any one condition triggers the reload: the library is
   * not loaded, it is not pending, or the last refresh was more than one hour ago (day / 24).
   */
  override fun refreshHomeOnVisible(networkAvailable: Boolean) {
    if (networkAvailable) {
      homeFragment?.run {
        val diff = System.currentTimeMillis() - lastRefreshTime
        if (!library.loaded || !library.pending || diff > MainActivity.day / 24L) {
          onReloadData(Analytics.RefreshType.auto)
        }
      }
    }
  }

  override fun finish() {
    // The library is stopped before the activity finishes.
    App.library().stop()
    super.finish()
  }

  /**
   * An open drawer is closed and the press ends there. Otherwise the press is passed on only while
   * AppVersionUtils.isActive returns true, and ignored when it returns false.
   */
  override fun onBackPressed() {
    val drawer = findViewById<DrawerLayout>(R.id.drawer)
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
    } else if (AppVersionUtils.isActive(this)) {
      onBackPressedDispatcher.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme and the default night mode are set before super.onCreate, so the views created
    // afterwards use them.
    setTheme(R.style.AppTheme)

    val sp = getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
    // A stored value of 0 follows the system setting (the battery-saver setting before Android Q),
    // 1 forces light, and any other value forces dark.
    val theme = sp.getInt("2", 0)
    if (theme == 0) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
      } else {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY) //before Android 10
      }
    } else {
      AppCompatDelegate.setDefaultNightMode(if (theme == 1) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES)
    }

    Analytics.initialize()
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    supportActionBar?.apply {
      setDisplayShowTitleEnabled(false)
      setDisplayHomeAsUpEnabled(true) // show back button
      setHomeAsUpIndicator(R.drawable.ic_menu)
    }
    // On devices not reported as phones, the drawer list takes its width from the drawer_width
    // dimension.
    if (!AppVersionUtils.isPhone(this)) {
      val list = findViewById<View>(R.id.menu_drawer)
      list.layoutParams.width = resources.getDimension(R.dimen.drawer_width).toInt()
    }
    val progressbar = findViewById<LinearProgressIndicator>(R.id.progress_library)
    val coordinatorLayout = findViewById<View>(R.id.activity_main)
    setRootView(coordinatorLayout)

    val navigationView = findViewById<NavigationView>(R.id.nav_view)
    ViewCompat.setNestedScrollingEnabled(navigationView.getChildAt(0), false)
    val menuListener = DrawerMenuListener(this)
    navigationView.setNavigationItemSelectedListener(menuListener)
    updateNavHeader()

    // After recreation the fragment manager already holds the home fragment, and reusing it avoids
    // a second instance. The launch intent is only stored here, so the fragment can act on it once
    // it is added.
    val hp = (supportFragmentManager.findFragmentByTag("fr_hp") as? HomePageFragment)
    homeFragment = hp ?: HomePageFragment()
    homeFragment?.pendingIntent = intent

    // A restored login fragment is dropped, and the coroutine below adds a fresh one if the user
    // is still logged out.
    val oldLogin = (supportFragmentManager.findFragmentByTag("fr_login") as? LoginFragment)
    if (oldLogin != null) {
      //remove login fragment on historical places
      val tr = supportFragmentManager.beginTransaction()
      tr.remove(oldLogin)
      tr.commit()
    }

    // After recreation this fragment comes back under fr_upd. A new instance is added only on a
    // first creation.
    val restored = supportFragmentManager.findFragmentByTag("fr_upd") as? AppUpdateFragment
    val fr = restored ?: AppUpdateFragment()

    if (savedInstanceState == null) {
      val transaction = supportFragmentManager.beginTransaction()
      transaction.add(R.id.activity_main, fr, "fr_upd")
      transaction.commit()
    }
    // Only the version check moves to Dispatchers.IO. commitAllowingStateLoss lets the later
    // transactions go through even if the activity's state was saved while the check ran.
    coroutineScope.launch {
      // version check result; 0 when the state is restored after the splash has left
      val wasClosed: Int = if (savedInstanceState != null && restored == null) {
        0
      } else {
        withContext(Dispatchers.IO) {
          VersionCheckCoroutine(this@MainActivity).invokeSuspend()
        }
      }
      // Results 2 and 3 keep the update fragment on screen via applyTerminationState, and skip
      // everything else, including the preference write at the end. Any other result continues.
      if (wasClosed == 2) {
        fr.applyTerminationState(false)
      } else if (wasClosed == 3) {
        fr.applyTerminationState(true)
      } else {
        if (AppVersionUtils.isActive(this@MainActivity)) {
          // The update fragment fades out only if it is attached. A new, never-added instance
          // created during a restore is skipped.
          if (fr.isAdded) {
            val tr = supportFragmentManager.beginTransaction()
            tr.setCustomAnimations(0, R.anim.fade_out)
            tr.remove(fr)
            tr.commitAllowingStateLoss()
          }
          if (!homeFragment!!.isAdded) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.content_main, homeFragment!!, "fr_hp")
            transaction.commitAllowingStateLoss()
          }
          if (!Prefs.isLoggedIn(this@MainActivity)) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.activity_main, LoginFragment(), "fr_login")
            transaction.commitAllowingStateLoss()
          } else {
            // A result of 1 shows the update-recommended dialog in place of the rating prompt.
            if (wasClosed == 1) {
              val sharedPrefs = getSharedPreferences("cnc", Context.MODE_PRIVATE)
              val value = sharedPrefs.getInt("cnc_udt_f", 0)
              var showDialog = false
              // cnc_udt_f sets how often the dialog appears, and cnc_udt_c cycles from 0 to f - 1,
              // showing the dialog only at 0. With f = 3 the counter goes 0 (dialog), 1, 2, then
              // wraps to 0, so one such launch in three shows it. An f of 0 never shows it and
              // leaves the counter untouched.
              if (value > 0) {
                var counter = sharedPrefs.getInt("cnc_udt_c", 0)
                showDialog = (counter == 0)
                counter = if (counter + 1 >= value) 0 else counter + 1
                val editor = sharedPrefs.edit()
                editor.putInt("cnc_udt_c", counter)
                editor.apply()
              }
              if (showDialog) {
                val title = getString(R.string.update_recommended_title)
                val update = getString(R.string.update_recommended_text)
                val positiveText = getString(R.string.update)
                val listener = MainRateAppClickListener(this@MainActivity)
                val negativeText = getString(R.string.update_later)
                val builder = AlertDialog.Builder(this@MainActivity, R.style.DialogTheme)
                    .setTitle(title)
                    .setMessage(update)
                    .setPositiveButton(positiveText, UpdateClickListener(listener))
                    .setNegativeButton(negativeText, UpdateClickListener(null))
                DialogUtils.show(builder, false)
              }
            } else {

              // On the first pass, with rt unset, only the current time is stored, so the first
              // prompt waits ratingDaysOffset days. Later, once the count's interval has passed,
              // rt is reset to now before the sheet opens. The next interval therefore starts at
              // this prompt, whatever the user picks.
              fun showRatingDialogIfDue() {
                val currentCount = getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
                  .getInt("rm", 0)
                // A counter at ratingMaxCount stops prompts for good, since incrementRatingCounter
                // only adds to it.
                if (currentCount < ratingMaxCount) {
                  val ratingLastSet = getSharedPreferences("ikiosek", Context.MODE_PRIVATE)
                    .getLong("rt", 0L)
                  if (ratingLastSet == 0L) {
                    val ratingLastSetNew = System.currentTimeMillis()
                    val editor = getSharedPreferences("ikiosek", Context.MODE_PRIVATE).edit()
                    editor.putLong("rt", ratingLastSetNew)
                    editor.apply()
                  } else {
                    val diff = System.currentTimeMillis() - ratingLastSet
                    // For example, a count of 2 gives (5 + 14) days, which is 19 * 86,400,000 =
                    // 1,641,600,000 ms.
                    val interval = (ratingDaysOffset + currentCount * ratingDaysMultiplier) *
                      MainActivity.day
                    if (diff >= interval) {
                      val ratingLastSetNew = System.currentTimeMillis()
                      val editor = getSharedPreferences("ikiosek", Context.MODE_PRIVATE).edit()
                      editor.putLong("rt", ratingLastSetNew)
                      editor.apply()

                      fun showDialog() {
                        val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.activity_main)
                        val bottomSheetDialog =
                          BottomSheetDialog(this@MainActivity, R.style.BottomSheetDialogTheme)
                        val view: View =
                          layoutInflater.inflate(R.layout.dialog_rating, coordinatorLayout, false)

                        bottomSheetDialog.setContentView(view)
                        // Outside taps do not dismiss the sheet, but back still cancels it, and
                        // that cancel goes to MainScreenCancelListener.
                        bottomSheetDialog.setCanceledOnTouchOutside(false)
                        bottomSheetDialog.setCancelable(true)

                        // Each control gets its own listener holding the sheet and the activity,
                        // and the trailing 0 is passed the same way to all three.
                        view.findViewById<Button>(R.id.button_yes).setOnClickListener(
                          RatingPositiveOrItemClickListener(bottomSheetDialog, this@MainActivity, 0)
                        )
                        view.findViewById<Button>(R.id.button_no).setOnClickListener(
                          RatingNegativeOrEmailClickListener(bottomSheetDialog, this@MainActivity, 0)
                        )
                        view.findViewById<View>(R.id.close).setOnClickListener(
                          RatingLaterOrMagazineClickListener(bottomSheetDialog, this@MainActivity, 0)
                        )
                        bottomSheetDialog.setOnCancelListener(MainScreenCancelListener(this@MainActivity))
                        bottomSheetDialog.show()

                        val bundle = Bundle()
                        bundle.putString("type", "initial")
                        FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("app_rating_dialog", bundle)
                      }

                      showDialog()
                    }
                  }
                }
              }
              showRatingDialogIfDue()
            }
          }
        }
        // Written whenever the result is neither 2 nor 3, even when AppVersionUtils.isActive
        // returned false.
        val editor = sp.edit()
        editor.putInt("1", 12)
        editor.apply()
      }
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_main, menu)
    return true
  }

  /**
   * On the menu key this closes an open drawer or opens a closed one, and reports the key as
   * handled. Other keys go to the superclass.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    return if (keyCode == KeyEvent.KEYCODE_MENU) {
      val drawer = findViewById<DrawerLayout>(R.id.drawer)
      if (drawer.isDrawerOpen(GravityCompat.START)) {
        findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
      } else findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START)
      true // pretend we consumed it
    } else {
      super.onKeyDown(keyCode, event)
    }
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // setIntent makes getIntent return the newest intent. The home fragment receives it and
    // handles it at once, whereas onCreate only stores it.
    setIntent(intent)
    if (intent != null) {
      homeFragment?.pendingIntent = intent
      homeFragment?.handlePendingIntent()
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START)
        true
      }
      R.id.action_search -> {
        // Search opens only when the library reports itself usable. Otherwise a snackbar on the
        // coordinator view says it is not ready. The item is reported as handled in both cases.
        if (App.instance().library.isUsable()) {
          var canPerform = false
          // A finishing activity never starts the search screen. The shared timestamp is updated
          // only when a tap is accepted.
          if (!isFinishing) {
            // ignore taps repeated within 500 ms
            if (System.currentTimeMillis() - UiUtils.lastShownTime > 500L) {
              UiUtils.lastShownTime = System.currentTimeMillis()
              canPerform = true
            }
          }
          if (canPerform) {
            val intent = Intent(this, SearchActivity::class.java)
            // FLAG_ACTIVITY_NO_ANIMATION opens the search screen without a transition.
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            startActivity(intent)

            FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("library_search_open", null)
          }
        } else {
          UiUtils.showSnackbar(getString(R.string.library_not_ready), findViewById<CoordinatorLayout>(R.id.coordinator), listener = null)
        }
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onResume() {
    super.onResume()
    // Rereads the stored header values and the library state on every resume, so changes made
    // while away show on return.
    updateNavHeader()
  }

  override fun onDestroy() {
    // A version check still running ends with this activity; a recreated one runs its own.
    coroutineScope.cancel()
    super.onDestroy()
  }

  override fun onLibraryStateChanged(library: Library?, state: Library.LoadState) {
    super.onLibraryStateChanged(library, state)
    // A null library falls back to App.library before the fragment sees the new state, and the
    // footer then redraws to match.
    homeFragment?.onStateChanged(library ?: App.library, state)
    updateLibraryFooter()
  }

}

/*
 * Handles drawer menu taps for the main activity. It always closes the drawer first. The four list
 * entries are mapped to header type codes and opened through LibraryMenuClickListener, and
 * Settings adds its fragment over the hidden home fragment. Nothing opens until the home fragment
 * exists.
 */
package navigation

import android.view.MenuItem
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.home.LibraryMenuClickListener
import app.home.SettingsFragment
import app.library.Item
import app.types.TypeResolver
import com.google.android.material.navigation.NavigationView
import cz.dornetix.ikiosek.MainActivity
import cz.dornetix.ikiosek.R

/**
 * Drawer menu: the four library lists open as from the home page headers; Settings replaces the
 * home page in content_main until back is pressed.
 */
class DrawerMenuListener(private val activity: MainActivity) : NavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        activity.findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
        // Without a home fragment there is nothing to open from, so the tap is dropped.
        val home = activity.homeFragment ?: return false
        val header = when (item.itemId) {
            R.id.nav_last -> Item.HeaderRecentlyViewed
            R.id.nav_all -> Item.HeaderRecentIssues
            R.id.nav_bookmarks -> Item.HeaderBookmarks
            R.id.nav_magazines -> Item.HeaderMagazines
            else -> 0
        }
        val fm = activity.supportFragmentManager
        // Header 0 marks an entry that is not a list.
        if (header != 0) {
            // The header code is turned into a view type before it is passed on, and onClick
            // receives no view.
            LibraryMenuClickListener(home, TypeResolver.viewType(header)).onClick(null)
        } else if (item.itemId == R.id.nav_settings && fm.findFragmentByTag("fr_set") == null) {
            fm.beginTransaction().hide(home).add(R.id.content_main, SettingsFragment(), "fr_set")
                .addToBackStack(null).commit()
        }
        // Returning false leaves no item shown as selected in the drawer.
        return false
    }
}

/*
 * Handles a click on a library menu entry. The stored index is mapped to a type code, and that
 * code to an ordinal that picks the destination: the continue-reading list (ListMode.LAST), all
 * issues, bookmarks, or the magazine list. Nothing happens while the owning fragment has no
 * activity. The bookmark and magazine launches use the static UiUtils.lastShownTime as a shared
 * debounce timestamp.
 */
package app.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.analytics.Analytics;
import app.analytics.UiUtils;
import app.types.TypeResolver;
import cz.dornetix.ikiosek.BookmarkListActivity;
import cz.dornetix.ikiosek.IssueListActivity;
import cz.dornetix.ikiosek.IssueListActivity.Companion.ListMode;
import cz.dornetix.ikiosek.MagazineListActivity;
import cz.dornetix.ikiosek.R;

import java.util.ArrayList;

public final class LibraryMenuClickListener implements View.OnClickListener {
    public final HomePageFragment owner;
    /**
     * This is an index into TypeResolver.codes(), not the type code itself, and it is resolved
     * again on each click.
     */
    public final int typeIndex;

    @Override
    public final void onClick(View view) {
        HomePageFragment homePageFragment = this.owner;
        int type = TypeResolver.codes()[this.typeIndex];
        // Checked before any requireActivity call, because requireActivity throws when the
        // fragment is detached.
        if (homePageFragment.getActivity() == null) {
            return;
        }
        int ordinal = TypeResolver.ordinal(type);
        if (ordinal == 0) {
            IssueListActivity.Companion.start(homePageFragment.requireActivity(), homePageFragment.getString(R.string.continue_reading), true, ListMode.LAST, null);
            return;
        }
        if (ordinal == 1) {
            // When the library is not usable the all-issues list is not opened; a snackbar is
            // shown instead, and only if the activity has a coordinator view to host it.
            if (homePageFragment.getLibrary().isUsable()) {
                IssueListActivity.Companion.start(homePageFragment.requireActivity(), homePageFragment.getString(R.string.all_issues), true, ListMode.ALL, null);
                return;
            }
            Activity activity = homePageFragment.getActivity();
            CoordinatorLayout coordinatorLayout = activity == null ? null : (CoordinatorLayout) activity.findViewById(R.id.coordinator);
            if (coordinatorLayout == null) {
                return;
            }
            UiUtils.Companion.showSnackbar(homePageFragment.getString(R.string.library_not_ready), coordinatorLayout, 0, null);
            return;
        }
        if (ordinal == 2) {
            Activity activity = homePageFragment.requireActivity();
            String title = homePageFragment.getString(R.string.bookmarks);
            ArrayList<String> articleIds = new ArrayList<>();
            // A finishing activity launches nothing and returns before the debounce, so
            // lastShownTime stays unchanged for this skipped click.
            if (activity.isFinishing()) {
                return;
            }
            // Ignore clicks that follow the previous launch within 500 ms.
            if (System.currentTimeMillis() - UiUtils.lastShownTime <= 500) {
                return;
            }
            // Stores the launch time so that a bookmark or magazine click within the next 500 ms
            // is ignored.
            UiUtils.lastShownTime = System.currentTimeMillis();
            Intent intent = new Intent(activity, BookmarkListActivity.class);
            intent.putExtra("ttl", title);
            intent.putExtra("flt", true);
            intent.putExtra("mgz", (Parcelable) null);
            intent.putStringArrayListExtra("iid", articleIds);
            activity.startActivity(intent);
            return;
        }
        if (ordinal == 3) {
            Activity activity = homePageFragment.requireActivity();
            if (activity.isFinishing() || System.currentTimeMillis() - UiUtils.lastShownTime <= 500) {
                return;
            }
            UiUtils.lastShownTime = System.currentTimeMillis();
            activity.startActivity(new Intent(activity, MagazineListActivity.class));
            // The analytics event is logged only after the magazine list has been started.
            FirebaseAnalytics.getInstance(Analytics.applicationContext).logEvent("library_magazineList_open", null);
        }
    }

    public LibraryMenuClickListener(HomePageFragment owner, int typeIndex) {
        this.owner = owner;
        this.typeIndex = typeIndex;
    }
}

/*
 * Shows a one-item popup on a bookmark card's menu button. Choosing the item removes the bookmark,
 * logs the removal and notifies the card's listener. holder is cast on every click, so it must be
 * a BookmarkViewHolder. view only supplies the popup's context, while the tapped view anchors the
 * popup.
 */
package app.issues;

import android.view.View;
import android.widget.PopupMenu;

import app.analytics.Analytics;
import app.holder.BookmarkViewHolder;
import app.library.Bookmark;
import cz.dornetix.ikiosek.App;
import cz.dornetix.ikiosek.R;

/**
 * Delegated onClick action
 * kind 2: menu button of a bookmark card - holder is a BookmarkViewHolder, view its itemView
 */
public final class BookmarkMenuClickListener implements View.OnClickListener {
    public final Object holder;
    public final View view;

    public BookmarkMenuClickListener(Object holder, View view, int kind) {
        this.holder = holder;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        BookmarkViewHolder viewHolder = (BookmarkViewHolder) holder;
        // Read at click time, so a recycled card acts on the bookmark it shows now, and an unbound
        // card does nothing.
        Bookmark bookmark = viewHolder.getBookmark();
        if (bookmark == null) {
            return;
        }
        // Removes the bookmark (its file, the library entry and the issue's part), then lets the
        // home page drop the section when none is left.
        PopupMenu menu = new PopupMenu(view.getContext(), v);
        menu.getMenu().add(R.string.remove_bookmark);
        // The menu holds only one item, so any selection is the remove action.
        menu.setOnMenuItemClickListener(item -> {
            // Removes the bookmark captured when the menu opened, even if the card has been
            // rebound since then.
            App.Companion.library().removeBookmark(bookmark);
            Analytics.Companion.logBookmarkRemove(bookmark, null);
            BookmarkViewHolder.BookmarkActionListener listener = viewHolder.getListener();
            if (listener != null) {
                listener.onBookmarkRemoved(bookmark);
            }
            return true;
        });
        menu.show();
    }

}

/*
 * Opens a bookmark when its card is tapped, by passing the card's current bookmark to the strip
 * holder's click listener. Both fields are typed Object and cast on each click, so they must be a
 * BookmarkViewHolder and a BookmarkListViewHolder.
 */
package app.issues;

import android.view.View;

import app.holder.BookmarkListViewHolder;
import app.holder.BookmarkViewHolder;
import app.library.Bookmark;

/**
 * Delegated onClick action
 * kind 1: tap on a bookmark card - holder is a BookmarkViewHolder, owner its BookmarkListViewHolder
 */
public final class BookmarkOpenClickListener implements View.OnClickListener {
    public final Object holder;
    public final Object owner;

    public BookmarkOpenClickListener(Object holder, Object owner, int kind) {
        this.holder = holder;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Opens the issue of the bookmark at its page through the strip's listener.
        Bookmark bookmark = ((BookmarkViewHolder) holder).getBookmark();
        BookmarkListViewHolder.BookmarkClickListener listener = ((BookmarkListViewHolder) owner).getClickListener();
        // An unbound card, or a strip with no listener, makes the tap do nothing.
        if (bookmark != null && listener != null) {
            listener.onBookmarkClick(bookmark);
        }
    }

}

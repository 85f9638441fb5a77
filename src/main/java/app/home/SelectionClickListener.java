/*
 * Reports the clicked item's position to the sheet's selection listener, if one is set, and then
 * dismisses the sheet.
 */
package app.home;

import android.view.View;

public final class SelectionClickListener implements View.OnClickListener {
    public final SelectionSheetFragment owner;
    public final int position;

    @Override
    public final void onClick(View view) {
        SelectionSheetFragment selectionSheetFragment = this.owner;
        SelectionSheetFragment.OnItemSelectedListener onItemSelectedListener = selectionSheetFragment.getSelectionListener();
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(position);
        }
        // Dismissal happens even when no listener is set, so a click always closes the sheet.
        selectionSheetFragment.dismiss();
    }

    public SelectionClickListener(SelectionSheetFragment owner, int position) {
        this.owner = owner;
        this.position = position;
    }
}

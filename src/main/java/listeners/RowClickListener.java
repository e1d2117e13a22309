/*
 * A single-method interface, so a lambda can implement it.
 */
package listeners;

import android.view.View;
import android.view.ViewParent;

/** Told of a tap on a row of a grouped list, with the row's position in the list. */
public interface RowClickListener {
    void onRowClick(ViewParent parent, View view, int rowPosition);
}

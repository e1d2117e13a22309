// Small working replacement for the data-binding runtime's adapter of the same name.
package androidx.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {
    /** Sets the text unless it is the same, so the cursor and selection of an edited text stay. */
    public static void setText(TextView view, CharSequence text) {
        CharSequence old = view.getText();
        // Compares by characters only, even for Spanned text, whereas the library compares Spanned
        // text with equals.
        if (TextUtils.equals(text == null ? "" : text, old == null ? "" : old)) {
            return;
        }
        view.setText(text);
    }
}

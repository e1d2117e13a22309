/*
 * Pushes a ProgressModel into the two progress rows and refreshes only the views whose data
 * changed. setItem and onChangeItem set bits in mDirtyFlags under the instance lock and request a
 * rebind. executeBindings later takes and clears those bits, then writes each title, percent label
 * and bar whose mask matches. Bit 0x1 (a new item or field id 0) and bit 0x20 (invalidateAll)
 * appear in every mask; 0x2, 0x4, 0x8 and 0x10 each belong to one property. The item is the only
 * observed object and is held at local id 0.
 */
package app.binding;

import app.progress.ProgressModel;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

@SuppressWarnings("all")
public class DualProgressBindingImpl extends DualProgressBinding {

    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Starts with every bit set; the constructor's invalidateAll then narrows it to 0x20.
     */
    public long mDirtyFlags = -1L;

    public DualProgressBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The array has seven slots: index 0 is the root layout and 1 to 6 are the bars and
        // labels.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }

    public DualProgressBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 leaves room for the item, which setItem registers at id 0.
        super(bindingComponent, root, 1
        ,(android.widget.TextView) bindings[5]
        ,(android.widget.TextView) bindings[6]
        ,(android.widget.ProgressBar) bindings[1]
        ,(android.widget.ProgressBar) bindings[2]
        ,(android.widget.TextView) bindings[3]
        ,(android.widget.TextView) bindings[4]
        );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.firstPercentText.setTag(null);
        this.secondPercentText.setTag(null);
        this.firstProgress.setTag(null);
        this.secondProgress.setTag(null);
        this.firstTitleText.setTag(null);
        this.secondTitleText.setTag(null);
        setRootTag(root);
        // This runs last, after every view is stored, so the first bind pass fills all of them.
        invalidateAll();
    }
    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing the flags under the lock matters: a change that lands while views
        // are being written sets fresh bits for the next pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ProgressModel item = mItem;
        java.lang.String itemSecondTitle;
        java.lang.String itemFirstTitle;
        int itemFirstPercent;
        java.lang.String itemFirstPercentText;
        int itemSecondPercent;
        java.lang.String itemSecondPercentText;

        // 0x3f covers all six bits. When none is set, every value stays null or 0 and no view
        // below is touched.
        if ((dirtyFlags & 0x3fL) != 0) {
            if ((dirtyFlags & 0x31L) != 0 && item != null) {
                itemSecondTitle = item.getSecondTitle();
            } else {
                itemSecondTitle = null;
            }
            if ((dirtyFlags & 0x23L) != 0) {
                    if (item != null) {
                        itemFirstPercent = item.getFirstPercent();
                    } else {
                        itemFirstPercent = 0;
                    }
                    // A null item still writes "0%" and an empty bar; when getFirstPercent returns
                    // 42, the label becomes "42%".
                    itemFirstPercentText = java.lang.String.format("%d%%", itemFirstPercent);
            } else {
                itemFirstPercentText = null;
                itemFirstPercent = 0;
            }
            // A null item yields a null title, which clears the label whenever 0x29 is set.
            itemFirstTitle = (dirtyFlags & 0x29L) != 0 && item != null ? item.getFirstTitle() : null;
            if ((dirtyFlags & 0x25L) != 0) {
                    if (item != null) {
                        itemSecondPercent = item.getSecondPercent();
                    } else {
                        itemSecondPercent = 0;
                    }
                    itemSecondPercentText = java.lang.String.format("%d%%", itemSecondPercent);
            } else {
                itemSecondPercentText = null;
                itemSecondPercent = 0;
            }
        } else {
            itemSecondPercentText = null;
            itemSecondTitle = null;
            itemFirstPercentText = null;
            itemFirstTitle = null;
            itemSecondPercent = 0;
            itemFirstPercent = 0;
        }
        if ((dirtyFlags & 0x23L) != 0) {
            TextViewBindingAdapter.setText(this.firstPercentText, itemFirstPercentText);
            this.firstProgress.setProgress(itemFirstPercent);
        }
        if ((dirtyFlags & 0x25L) != 0) {
            TextViewBindingAdapter.setText(this.secondPercentText, itemSecondPercentText);
            this.secondProgress.setProgress(itemSecondPercent);
        }
        if ((dirtyFlags & 0x29L) != 0) {
            TextViewBindingAdapter.setText(this.firstTitleText, itemFirstTitle);
        }
        if ((dirtyFlags & 0x31L) != 0) {
            TextViewBindingAdapter.setText(this.secondTitleText, itemSecondTitle);
        }
    }
    @Override
    public void setItem(@Nullable app.progress.ProgressModel Item) {
        // Moves the change listener from the old item to the new one, so the item's later property
        // changes arrive in onFieldChange under local id 0.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Tells observers of this binding that variable 7 changed; requestRebind then schedules
        // executeBindings.
        notifyPropertyChanged(7);
        super.requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 7 is the variable id of the item
        if (7 == variableId) {
            setItem((app.progress.ProgressModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            // This assigns rather than ORs, replacing any partial bits with the single bit that
            // every mask contains.
            mDirtyFlags = 0x20L;
        }
        requestRebind();
    }
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((app.progress.ProgressModel) object, fieldId);
        }
        return false;
    }
    /**
     * Maps each reported property id to one bit. Id 0 sets 0x1 and refreshes all four views; 9
     * sets 0x2 for the first percent; 11 sets 0x4 for the second percent; 10 sets 0x8 for the
     * first title; 12 sets 0x10 for the second title. Returning true asks for a rebind, while
     * unknown ids return false and change nothing.
     */
    public final boolean onChangeItem(app.progress.ProgressModel Item, int fieldId) {
            if (fieldId == 0) {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
            else if (fieldId == 9) {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
            else if (fieldId == 11) {
                synchronized(this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
            else if (fieldId == 10) {
                synchronized(this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
            else if (fieldId == 12) {
                synchronized(this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
        return false;
    }
}

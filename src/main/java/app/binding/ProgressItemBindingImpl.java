/*
 * Renders one ProgressItem into a row: the icon and its tint, badge and group visibility, the
 * background colour, the percent label and bar, the status line, and a title wrapped in a complete
 * or failed string. setItem and onChangeItem set bits 0x1 to 0x800 in mDirtyFlags, one per
 * observed property, and invalidateAll sets 0x1000. executeBindings clears these bits, reads only
 * the properties whose mask matches and updates only those views. Bits 0x2000 and above are never
 * stored in mDirtyFlags; they exist only in the local copy during one pass, carrying a choice from
 * reading to writing.
 */
package app.binding;

import com.talvero.R;
import app.io.RadarUtils;
import app.progress.ProgressItem;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

@SuppressWarnings("all")
public class ProgressItemBindingImpl extends ProgressItemBinding {

    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView4;
    public long mDirtyFlags = -1L;

    public ProgressItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Eight slots: index 0 is the row's root layout, and 1 to 7 are the views passed on below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
    }

    public ProgressItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
        ,(android.widget.ImageView) bindings[1]
        ,(android.widget.ImageView) bindings[3]
        ,(android.widget.TextView) bindings[5]
        ,(android.widget.ProgressBar) bindings[6]
        ,(androidx.constraintlayout.widget.Group) bindings[7]
        ,(android.widget.TextView) bindings[4]
        ,(android.widget.TextView) bindings[2]
        );
        this.iconView.setTag(null);
        this.badgeView.setTag(null);
        this.mboundView4 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView4.setTag(null);
        this.percentText.setTag(null);
        this.progressBar.setTag(null);
        this.group.setTag(null);
        this.statusText.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        // Requests the first full pass with bit 0x1000, which every mask includes.
        invalidateAll();
    }
    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the flags under the lock lets a change that arrives mid-pass queue
        // its own bit for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ProgressItem item = mItem;
        int itemIconTint = 0;
        int itemIconRes;
        boolean itemIsBadgeVisible;
        boolean itemIsIndeterminate;
        boolean itemIsComplete;
        int itemIsActiveColor;
        int itemStatusColor;
        java.lang.String itemSubtitle;
        boolean _androidIsNotEmpty;
        boolean itemIsIconVisible;
        int itemPercent;
        java.lang.String percentText;

        // 0x1fff spans every stored bit. When none is set, the values below fall to null, 0 or
        // false and no view is updated.
        if ((dirtyFlags & 0x1fffL) != 0) {
            // Each ternary reads a property only when its own bit, 0x1 or 0x1000 is set and the
            // item is not null; otherwise it uses 0 or false.
            itemIconRes = (dirtyFlags & 0x1009L) != 0 && item != null ? item.getIconRes() : 0;
            itemIsBadgeVisible = (dirtyFlags & 0x1801L) != 0 && item != null ? item.isBadgeVisible() : false;
            itemIsIndeterminate = (dirtyFlags & 0x1401L) != 0 && item != null ? item.isIndeterminate() : false;
            if ((dirtyFlags & 0x1031L) != 0) {
                    if (item != null) {
                        itemIsComplete = item.isComplete();
                    } else {
                        itemIsComplete = false;
                    }
                // 0x4000 / 0x2000 select the complete / failed title format below
                if((dirtyFlags & 0x1031L) != 0) {
                    // When isComplete is true, the pass sets 0x4000 and later formats the complete
                    // title. When it is false, including for a null item, the pass sets 0x2000 for
                    // the failed title.
                    if(itemIsComplete) {
                            dirtyFlags |= 0x4000L;
                    }
                    else {
                            dirtyFlags |= 0x2000L;
                    }
                }
            } else {
                itemIsComplete = false;
            }
            if ((dirtyFlags & 0x1003L) != 0) {
                    boolean itemIsActive1 = false;
                    if (item != null) {
                        itemIsActive1 = item.isActive();
                    }
                if((dirtyFlags & 0x1003L) != 0) {
                    if(itemIsActive1) {
                            dirtyFlags |= 0x10000L;
                    }
                    else {
                            dirtyFlags |= 0x8000L;
                    }
                }
                // The colour is resolved from the root layout's resources: upgrade_row_active when
                // isActive returns true, otherwise upgrade_row_inactive, which a null item also
                // gets.
                itemIsActiveColor = getColorFromResource(this.mboundView4, itemIsActive1 ? R.color.upgrade_row_active : R.color.upgrade_row_inactive);
            } else {
                itemIsActiveColor = 0;
            }
            itemStatusColor = (dirtyFlags & 0x1101L) != 0 && item != null ? item.getStatusColor() : 0;
            if ((dirtyFlags & 0x1081L) != 0) {
                    if (item != null) {
                        itemSubtitle = item.getSubtitle();
                    } else {
                        itemSubtitle = null;
                    }
                    // _androidIsNotEmpty is the negated RadarUtils.isNullOrEmpty result for the
                    // same subtitle that goes into the text, so the text and the visibility flag
                    // are always computed together.
                    _androidIsNotEmpty = !RadarUtils.isNullOrEmpty(itemSubtitle);
            } else {
                itemSubtitle = null;
                _androidIsNotEmpty = false;
            }
            itemIsIconVisible = (dirtyFlags & 0x1041L) != 0 && item != null ? item.isIconVisible() : false;
            if ((dirtyFlags & 0x1201L) != 0) {
                    if (item != null) {
                        itemPercent = item.getPercent();
                    } else {
                        itemPercent = 0;
                    }
                    // A percent of 60 gives the label "60%"; a null item gives 0 and "0%".
                    percentText = java.lang.String.format("%d%%", itemPercent);
            } else {
                percentText = null;
                itemPercent = 0;
            }
            // itemIconTint keeps its initial 0 when the item is null or 0x1005 is clear.
            if ((dirtyFlags & 0x1005L) != 0 && item != null) {
                itemIconTint = item.getIconTint();
            }
        } else {
            percentText = null;
            itemSubtitle = null;
            itemIconRes = 0;
            itemIsIconVisible = false;
            itemIsActiveColor = 0;
            itemPercent = 0;
            itemIsIndeterminate = false;
            itemIsComplete = false;
            itemIsBadgeVisible = false;
            _androidIsNotEmpty = false;
            itemStatusColor = 0;
        }
        java.lang.String itemCompleteTitle;
        java.lang.String itemFailedTitle;
        // These bits are set only inside this pass, after 0x1031 matched, so the title is fetched
        // only when it has to be rebuilt.
        if ((dirtyFlags & 0x6000L) != 0) {
                java.lang.String itemTitle;
                if (item != null) {
                    itemTitle = item.getTitle();
                } else {
                    itemTitle = null;
                }
                // At most one of the two strings is formatted per pass. Each takes the item's
                // title, which may be null, as its argument.
                itemCompleteTitle = (dirtyFlags & 0x4000L) != 0 ? this.titleText.getResources().getString(R.string.upgrade_item_complete, itemTitle) : null;
                itemFailedTitle = (dirtyFlags & 0x2000L) != 0 ? this.titleText.getResources().getString(R.string.upgrade_item_failed, itemTitle) : null;
        } else {
            itemFailedTitle = null;
            itemCompleteTitle = null;
        }
        // Chooses between the two strings using the same itemIsComplete that set the bit, so the
        // chosen string is the one actually formatted.
        java.lang.String itemTitleFormat = (dirtyFlags & 0x1031L) != 0 ? (itemIsComplete ? itemCompleteTitle : itemFailedTitle) : null;

        // The tint is applied only on builds at API 21 or newer, where ImageView.setImageTintList
        // exists; older builds skip this call.
        if ((dirtyFlags & 0x1005L) != 0 && getBuildSdkInt() >= 21) {
            this.iconView.setImageTintList(Converters.convertColorToColorStateList(itemIconTint));
        }
        if ((dirtyFlags & 0x1009L) != 0) {
            this.iconView.setImageResource(itemIconRes);
        }
        if ((dirtyFlags & 0x1041L) != 0) {
            // badgeView's visibility comes from isIconVisible, while group's visibility below
            // comes from isBadgeVisible.
            app.io.ViewBindingAdapter.setVisible(this.badgeView, itemIsIconVisible);
        }
        if ((dirtyFlags & 0x1003L) != 0) {
            // The resolved colour is turned into a drawable and set as the row background.
            ViewBindingAdapter.setBackground(this.mboundView4, Converters.convertColorToDrawable(itemIsActiveColor));
        }
        if ((dirtyFlags & 0x1201L) != 0) {
            TextViewBindingAdapter.setText(this.percentText, percentText);
            // The label and the bar share mask 0x1201, so both update together.
            this.progressBar.setProgress(itemPercent);
        }
        if ((dirtyFlags & 0x1401L) != 0) {
            this.progressBar.setIndeterminate(itemIsIndeterminate);
        }
        if ((dirtyFlags & 0x1801L) != 0) {
            app.io.ViewBindingAdapter.setVisible(this.group, itemIsBadgeVisible);
        }
        if ((dirtyFlags & 0x1081L) != 0) {
            TextViewBindingAdapter.setText(this.statusText, itemSubtitle);
            app.io.ViewBindingAdapter.setVisible(this.statusText, _androidIsNotEmpty);
        }
        if ((dirtyFlags & 0x1101L) != 0) {
            this.statusText.setTextColor(itemStatusColor);
        }
        if ((dirtyFlags & 0x1031L) != 0) {
            TextViewBindingAdapter.setText(this.titleText, itemTitleFormat);
        }
    }
    @Override
    public void setItem(@Nullable app.progress.ProgressItem Item) {
        // Switches the property listener to the new item, so its later changes reach onFieldChange
        // under local id 0.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Announces variable 7 to observers of this binding before scheduling the rebind.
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
            setItem((app.progress.ProgressItem) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Plain assignment: any pending partial bits are replaced by 0x1000, which already
            // refreshes everything.
            mDirtyFlags = 0x1000L;
        }
        requestRebind();
    }
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeItem((app.progress.ProgressItem) object, fieldId);
        }
        return false;
    }
    /**
     * Maps each property id to one bit and its view: 0 to 0x1 (every view), 3 to 0x2 (background),
     * 5 to 0x4 (icon tint), 4 to 0x8 (icon image), 2 and 13 to 0x10 and 0x20 (both rebuild the
     * title), 14 to 0x40 (badgeView), 17 to 0x80 (status text), 18 to 0x100 (status colour), 8 to
     * 0x200 (percent), 6 to 0x400 (indeterminate state) and 15 to 0x800 (group). Unknown ids
     * return false.
     */
    public final boolean onChangeItem(app.progress.ProgressItem Item, int fieldId) {
            if (fieldId == 0) {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
            else if (fieldId == 3) {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
            else if (fieldId == 5) {
                synchronized(this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
            else if (fieldId == 4) {
                synchronized(this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
            else if (fieldId == 2) {
                synchronized(this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
            else if (fieldId == 13) {
                synchronized(this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            }
            else if (fieldId == 14) {
                synchronized(this) {
                    mDirtyFlags |= 0x40L;
                }
                return true;
            }
            else if (fieldId == 17) {
                synchronized(this) {
                    mDirtyFlags |= 0x80L;
                }
                return true;
            }
            else if (fieldId == 18) {
                synchronized(this) {
                    mDirtyFlags |= 0x100L;
                }
                return true;
            }
            else if (fieldId == 8) {
                synchronized(this) {
                    mDirtyFlags |= 0x200L;
                }
                return true;
            }
            else if (fieldId == 6) {
                synchronized(this) {
                    mDirtyFlags |= 0x400L;
                }
                return true;
            }
            else if (fieldId == 15) {
                synchronized(this) {
                    mDirtyFlags |= 0x800L;
                }
                return true;
            }
        return false;
    }
}

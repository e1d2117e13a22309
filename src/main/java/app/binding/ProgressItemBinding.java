/*
 * Holds the views of one layout (an icon, a badge image, a group, a title, a status line, a
 * percent label and a progress bar) together with the ProgressItem bound to them. The constructor
 * only stores the seven views. setItem is abstract, and getItem returns mItem. inflateItem and
 * inflateItemWith inflate R.layout.upgradable_list_item through inflateInternal and cast the
 * result to this type.
 */
package app.binding;

import com.talvero.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class ProgressItemBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.ImageView iconView;
    @NonNull
    public final android.widget.ImageView badgeView;
    @NonNull
    public final android.widget.TextView percentText;
    @NonNull
    public final android.widget.ProgressBar progressBar;
    @NonNull
    public final androidx.constraintlayout.widget.Group group;
    @NonNull
    public final android.widget.TextView statusText;
    @NonNull
    public final android.widget.TextView titleText;
    /**
     * Written by the implementing setItem; it is null before any item is bound.
     */
    @Nullable
    public app.progress.ProgressItem mItem;

    public ProgressItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.ImageView iconView
        , android.widget.ImageView badgeView
        , android.widget.TextView percentText
        , android.widget.ProgressBar progressBar
        , androidx.constraintlayout.widget.Group group
        , android.widget.TextView statusText
        , android.widget.TextView titleText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.badgeView = badgeView;
        this.percentText = percentText;
        this.progressBar = progressBar;
        this.group = group;
        this.statusText = statusText;
        this.titleText = titleText;
    }
    public abstract void setItem(@Nullable app.progress.ProgressItem Item);
    @Nullable
    public app.progress.ProgressItem getItem() {
        return mItem;
    }

    @NonNull
    public static ProgressItemBinding inflateItem(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        DataBindingUtil.getDefaultComponent();
        return inflateItemWith(inflater, root, attachToRoot, (Object) null);
    }
    @NonNull
    public static ProgressItemBinding inflateItemWith(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,  @Nullable Object bindingComponent) {
        // inflateItem arrives here with a null binding component. The cast succeeds only if the
        // binding created for this layout extends ProgressItemBinding.
        return ((ProgressItemBinding) inflateInternal(inflater, R.layout.upgradable_list_item, root, attachToRoot, bindingComponent));
    }
}

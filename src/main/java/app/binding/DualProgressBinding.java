/*
 * Declares the base for a layout with two progress rows, each a title, a percent label and a
 * progress bar, along with the ProgressModel they show. The constructor only stores the six views
 * it is given. setItem is abstract, so a subclass decides how the model reaches the views; getItem
 * reads back mItem. inflateDualItem and inflateDualItemWith both inflate
 * R.layout.upgrade_progress_dialog_layout through inflateInternal and cast the result to this
 * type.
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

public abstract class DualProgressBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView firstPercentText;
    @NonNull
    public final android.widget.TextView secondPercentText;
    @NonNull
    public final android.widget.ProgressBar firstProgress;
    @NonNull
    public final android.widget.ProgressBar secondProgress;
    @NonNull
    public final android.widget.TextView firstTitleText;
    @NonNull
    public final android.widget.TextView secondTitleText;
    /**
     * Assigned by the subclass's setItem and read back by getItem; it stays null until a model is
     * bound.
     */
    @Nullable
    public app.progress.ProgressModel mItem;

    public DualProgressBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView firstPercentText
        , android.widget.TextView secondPercentText
        , android.widget.ProgressBar firstProgress
        , android.widget.ProgressBar secondProgress
        , android.widget.TextView firstTitleText
        , android.widget.TextView secondTitleText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.firstPercentText = firstPercentText;
        this.secondPercentText = secondPercentText;
        this.firstProgress = firstProgress;
        this.secondProgress = secondProgress;
        this.firstTitleText = firstTitleText;
        this.secondTitleText = secondTitleText;
    }
    public abstract void setItem(@Nullable app.progress.ProgressModel Item);
    @Nullable
    public app.progress.ProgressModel getItem() {
        return mItem;
    }

    @NonNull
    public static DualProgressBinding inflateDualItem(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        DataBindingUtil.getDefaultComponent();
        return inflateDualItemWith(inflater, root, attachToRoot, (Object) null);
    }
    @NonNull
    public static DualProgressBinding inflateDualItemWith(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,  @Nullable Object bindingComponent) {
        // The cast holds only when the binding created for this layout is a DualProgressBinding;
        // inflateDualItem reaches here with a null binding component.
        return ((DualProgressBinding) inflateInternal(inflater, R.layout.upgrade_progress_dialog_layout, root, attachToRoot, bindingComponent));
    }
}

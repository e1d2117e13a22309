/*
 * Connects a TechDisplayViewModel to three switches and two buttons in a linear layout, in both
 * directions. A new view model, or a change in one of its ObservableBoolean fields flagA, flagB,
 * flagC and loaded, marks bits in mDirtyFlags. executeBindings then reads those fields,
 * re-registers them, and sets the checked and enabled states. User input travels back through the
 * five listener objects built in the constructor; each carries a source id that onClicked or
 * onChecked switches on to call the matching view-model method.
 */
package app.binding;

import com.talvero.R;
import app.ui.listeners.CheckedChangeListener;
import app.ui.listeners.ClickListener;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;

/**
 * Binds the switches layout. View-model flag changes and loaded changes set dirty bits, and
 * executeBindings later pushes only the affected views. Switch and button events are routed back
 * to the view model through the numbered callbacks below.
 */
@SuppressWarnings("all")
public class SwitchesBindingImpl extends ActionsBinding implements app.ui.listeners.CheckedChangeListener.CheckedCallback, ClickListener.ClickCallback {

    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The footer is found by its id rather than a binding tag and lands at index 6, the
        // TextView passed to the base constructor.
        sViewsWithIds.put(R.id.tech_display_footer, 6);
    }
    public final android.widget.LinearLayout mboundView0;
    /**
     * The five listeners are built once and never replaced; source ids 1 to 5 tie each one to its
     * case in onChecked or onClicked.
     */
    public final android.view.View.OnClickListener mCallback7;
    public final CompoundButton.OnCheckedChangeListener mCallback4;
    public final CompoundButton.OnCheckedChangeListener mCallback3;
    public final android.view.View.OnClickListener mCallback6;
    public final CompoundButton.OnCheckedChangeListener mCallback5;
    // dirty bits: 0x1 flagA, 0x2 flagB, 0x4 flagC, 0x8 loaded, 0x10 viewModel, 0x20 listeners
    public long mDirtyFlags = -1L;

    public SwitchesBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots: 0 is the root LinearLayout, 1 to 5 are the switches and buttons, and 6 is
        // the footer.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }

    public SwitchesBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 4 is the number of observable fields tracked: flagA, flagB, flagC and loaded, registered
        // as local ids 0 to 3 in executeBindings.
        super(bindingComponent, root, 4
        ,(AppCompatButton) bindings[5]
        ,(androidx.appcompat.widget.SwitchCompat) bindings[3]
        ,(AppCompatButton) bindings[4]
        ,(androidx.appcompat.widget.SwitchCompat) bindings[2]
        ,(androidx.appcompat.widget.SwitchCompat) bindings[1]
        ,(android.widget.TextView) bindings[6]
        );
        this.clearActionButton.setTag(null);
        this.flagCSwitch.setTag(null);
        this.clearErrorButton.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.flagBSwitch.setTag(null);
        this.flagASwitch.setTag(null);
        setRootTag(root);
        // The listeners are created before invalidateAll, so they exist when the first pass
        // attaches them under bit 0x20.
        mCallback7 = new ClickListener(this, 5);
        // mCallback4 (id 3) ends up on flagASwitch, mCallback3 (id 1) on flagCSwitch and
        // mCallback5 (id 2) on flagBSwitch, matching setFlagA, setFlagC and setFlagB in onChecked.
        mCallback4 = new CheckedChangeListener(this, 3);
        mCallback3 = new CheckedChangeListener(this, 1);
        mCallback6 = new ClickListener(this, 4);
        mCallback5 = new CheckedChangeListener(this, 2);
        invalidateAll();
    }

    @Override
    public final void onClicked(int sourceId, View callbackArg0) {
        // Id 5 comes from clearActionButton and id 4 from clearErrorButton. With no view model
        // bound, the click does nothing.
        switch (sourceId) {
            case 5: {
                app.upgrade2.TechDisplayViewModel viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.clearAction();
                }
                break;
            }
            case 4: {
                app.upgrade2.TechDisplayViewModel viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.clearError();
                }
                break;
            }
        }
    }
    @Override
    public final void onChecked(int sourceId, CompoundButton callbackArg0, boolean callbackArg1) {
        // callbackArg1 is the switch's new checked state and is forwarded unchanged; a missing
        // view model drops the event.
        switch (sourceId) {
            case 3: {
                app.upgrade2.TechDisplayViewModel viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.setFlagA(callbackArg1);
                }
                break;
            }
            case 1: {
                app.upgrade2.TechDisplayViewModel viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.setFlagC(callbackArg1);
                }
                break;
            }
            case 2: {
                app.upgrade2.TechDisplayViewModel viewModel = this.viewModel;
                boolean viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.setFlagB(callbackArg1);
                }
                break;
            }
        }
    }
    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and zeroed under the lock, so a change arriving during the pass
        // sets bits for the next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ObservableBoolean viewModelLoaded = null;
        ObservableBoolean viewModelFlagA = null;
        boolean viewModelFlagAGetValue1 = false;
        app.upgrade2.TechDisplayViewModel viewModel = this.viewModel;
        boolean viewModelFlagCGetValue1 = false;
        boolean viewModelLoadedGetValue1 = false;
        ObservableBoolean viewModelFlagC = null;
        ObservableBoolean viewModelFlagB = null;
        boolean viewModelFlagBGetValue1 = false;

        // 0x10 and 0x20 sit in each field's mask (0x31, 0x32, 0x34, 0x38), so a new view model or
        // a full refresh re-reads all four fields.
        if ((dirtyFlags & 0x3fL) != 0) {
                if ((dirtyFlags & 0x31L) != 0) {
                        if (viewModel != null) {
                            viewModelFlagA = viewModel.flagA;
                        }
                        // Re-registering on each pass moves observation to the current view
                        // model's field. With no view model, or a null field, the value stays
                        // false.
                        updateRegistration(0, viewModelFlagA);
                        if (viewModelFlagA != null) {
                            viewModelFlagAGetValue1 = viewModelFlagA.get();
                        }
                }
                if ((dirtyFlags & 0x32L) != 0) {
                        if (viewModel != null) {
                            viewModelFlagB = viewModel.flagB;
                        }
                        updateRegistration(1, viewModelFlagB);
                        if (viewModelFlagB != null) {
                            viewModelFlagBGetValue1 = viewModelFlagB.get();
                        }
                }
                if ((dirtyFlags & 0x34L) != 0) {
                        if (viewModel != null) {
                            viewModelFlagC = viewModel.flagC;
                        }
                        updateRegistration(2, viewModelFlagC);
                        if (viewModelFlagC != null) {
                            viewModelFlagCGetValue1 = viewModelFlagC.get();
                        }
                }
                // With loaded false, or no view model, every control below is disabled.
                if ((dirtyFlags & 0x38L) != 0) {
                        if (viewModel != null) {
                            viewModelLoaded = viewModel.loaded;
                        }
                        updateRegistration(3, viewModelLoaded);
                        if (viewModelLoaded != null) {
                            viewModelLoadedGetValue1 = viewModelLoaded.get();
                        }
                }
        }

        // The same loaded value drives the enabled state of all five controls.
        if ((dirtyFlags & 0x38L) != 0) {
            this.clearActionButton.setEnabled(viewModelLoadedGetValue1);
            this.flagCSwitch.setEnabled(viewModelLoadedGetValue1);
            this.clearErrorButton.setEnabled(viewModelLoadedGetValue1);
            this.flagBSwitch.setEnabled(viewModelLoadedGetValue1);
            this.flagASwitch.setEnabled(viewModelLoadedGetValue1);
        }
        // Listeners are attached only when 0x20 is set, and view-model and field changes never set
        // that bit.
        if ((dirtyFlags & 0x20L) != 0) {
            this.clearActionButton.setOnClickListener(mCallback7);
            // setListeners' second argument is the inverse-binding listener. Passing null means
            // checked changes reach the view model only through mCallback3.
            CompoundButtonBindingAdapter.setListeners(this.flagCSwitch, mCallback3, null);
            this.clearErrorButton.setOnClickListener(mCallback6);
            CompoundButtonBindingAdapter.setListeners(this.flagBSwitch, mCallback5, null);
            CompoundButtonBindingAdapter.setListeners(this.flagASwitch, mCallback4, null);
        }
        if ((dirtyFlags & 0x34L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.flagCSwitch, viewModelFlagCGetValue1);
        }
        if ((dirtyFlags & 0x32L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.flagBSwitch, viewModelFlagBGetValue1);
        }
        if ((dirtyFlags & 0x31L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.flagASwitch, viewModelFlagAGetValue1);
        }
    }
    @Override
    public void setViewModel(@Nullable app.upgrade2.TechDisplayViewModel ViewModel) {
        // The view model itself is not registered as an observable; only its four fields are,
        // during executeBindings.
        this.viewModel = ViewModel;
        synchronized(this) {
            // 0x10 is part of all four field masks, so the next pass re-reads and re-registers
            // each field.
            mDirtyFlags |= 0x10L;
        }
        // Notifies observers of this binding that the view-model variable changed.
        notifyPropertyChanged(19);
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
        // 19 is the variable id of the view model
        if (19 == variableId) {
            setViewModel((app.upgrade2.TechDisplayViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assignment drops any queued bits; 0x20 alone still refreshes every view, since it is
            // in every mask.
            mDirtyFlags = 0x20L;
        }
        requestRebind();
    }
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each local id routes to the handler for the field registered under it in
        // executeBindings; other ids return false.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelFlagA((ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeViewModelFlagB((ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeViewModelFlagC((ObservableBoolean) object, fieldId);
            case 3 :
                return onChangeViewModelLoaded((ObservableBoolean) object, fieldId);
        }
        return false;
    }
    public final boolean onChangeViewModelFlagA(ObservableBoolean ViewModelFlagA, int fieldId) {
        // ObservableBoolean.set reports its change with field id 0, the only id handled here. That
        // sets 0x1, which refreshes flagASwitch's checked state.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    public final boolean onChangeViewModelFlagB(ObservableBoolean ViewModelFlagB, int fieldId) {
        // Id 0 sets 0x2, so the next pass re-reads flagB and updates flagBSwitch.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    public final boolean onChangeViewModelFlagC(ObservableBoolean ViewModelFlagC, int fieldId) {
        // Id 0 sets 0x4, which refreshes flagCSwitch's checked state.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewModelLoaded(ObservableBoolean ViewModelLoaded, int fieldId) {
        // Id 0 sets 0x8, which re-reads loaded and updates the enabled state of all five controls.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }
}

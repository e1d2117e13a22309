/*
 * Declares the typed view handles and the view model slot for the tech_display_layout binding: two
 * buttons, three switches and a footer text view. The constructor fills the handles once and they
 * are final afterwards. The static inflate methods build the concrete binding through the data
 * binding library, and the view model reaches the layout only through the abstract setViewModel.
 */
package app.binding;

import com.talvero.R;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import app.upgrade2.TechDisplayViewModel;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

public abstract class ActionsBinding extends ViewDataBinding {
	public TechDisplayViewModel viewModel;

	public final AppCompatButton clearActionButton;
	public final SwitchCompat flagASwitch;
	public final AppCompatButton clearErrorButton;
	public final SwitchCompat flagBSwitch;
	public final SwitchCompat flagCSwitch;
	public final TextView footerText;

	/**
	 * Each view parameter sets the field of the same name; keep the order aligned with the
	 * subclass's slots.
	 */
	public ActionsBinding(Object c, View v, int i, AppCompatButton clearActionButton, SwitchCompat flagASwitch, AppCompatButton clearErrorButton, SwitchCompat flagBSwitch, SwitchCompat flagCSwitch, TextView footerText) {
		super(c, v, i);
		this.clearActionButton = clearActionButton;
		this.flagASwitch = flagASwitch;
		this.clearErrorButton = clearErrorButton;
		this.flagBSwitch = flagBSwitch;
		this.flagCSwitch = flagCSwitch;
		this.footerText = footerText;
	}

	public static ActionsBinding inflate(LayoutInflater l) {DataBindingUtil.getDefaultComponent(); return inflate(l, null);}

	/**
	 * Inflates with a null parent and attachToParent false, so the caller must add the returned
	 * root view to its own hierarchy.
	 */
	public static ActionsBinding inflate(LayoutInflater l, Object c) {return (ActionsBinding) ViewDataBinding.inflateInternal(l, R.layout.tech_display_layout, null, false, c);}

	public abstract void setViewModel(TechDisplayViewModel m);
}

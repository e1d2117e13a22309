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

/**
 * Base for the actions screen with two buttons, three switches and a footer, bound to a tech
 * display view model.
 */
public abstract class ActionsBinding extends ViewDataBinding {
	public TechDisplayViewModel viewModel;

	public final AppCompatButton primaryButton;
	public final SwitchCompat firstSwitch;
	public final AppCompatButton secondButton;
	public final SwitchCompat thirdSwitch;
	public final SwitchCompat fourthSwitch;
	public final TextView footerText;

	/**
	 * Parameters a, b and t map to first, third and fourth switches; keep order aligned with the
	 * subclass's slots.
	 */
	public ActionsBinding(Object c, View v, int i, AppCompatButton p, SwitchCompat a, AppCompatButton s, SwitchCompat b, SwitchCompat t, TextView f) {
		super(c, v, i);
		primaryButton = p;
		firstSwitch = a;
		secondButton = s;
		thirdSwitch = b;
		fourthSwitch = t;
		footerText = f;
	}

	/**
	 * Uses the default binding component.
	 */
	public static ActionsBinding inflate(LayoutInflater l) {DataBindingUtil.getDefaultComponent(); return inflate(l, null);}

	/**
	 * Inflates the fixed layout resource without attaching to a parent.
	 */
	public static ActionsBinding inflate(LayoutInflater l, Object c) {return (ActionsBinding) ViewDataBinding.inflateInternal(l, R.layout.tech_display_layout, null, false, c);}

	public abstract void setViewModel(TechDisplayViewModel m);
}

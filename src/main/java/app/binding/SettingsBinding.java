/*
 * Abstract binding for a settings screen that holds two switches, four text views and a toolbar,
 * all fixed at construction, with a settings view model slot that the concrete subclass binds to
 * the switches through setViewModel.
 */
package app.binding;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.upgrade2.SettingsViewModel;

import androidx.databinding.ViewDataBinding;

public abstract class SettingsBinding extends ViewDataBinding {
	public SettingsViewModel viewModel;

	public final TextView primaryText;
	public final TextView secondaryText;
	public final Switch firstSwitch;
	public final Switch secondSwitch;
	public final TextView firstLabel;
	public final TextView secondLabel;
	public final Toolbar toolbar;

	public SettingsBinding(Object c, View v, int i, TextView p, TextView s, Switch sw1, Switch sw2, TextView f, TextView t, Toolbar bar) {
		super(c, v, i);
		primaryText = p;
		secondaryText = s;
		firstSwitch = sw1;
		secondSwitch = sw2;
		firstLabel = f;
		secondLabel = t;
		toolbar = bar;
	}

	public abstract void setViewModel(SettingsViewModel m);
}

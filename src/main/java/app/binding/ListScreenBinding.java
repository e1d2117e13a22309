/*
 * Abstract binding for a list screen: a title text view, a recycler view and a toolbar fixed at
 * construction, plus view model and list adapter slots that the concrete subclass fills through
 * the two setters and turns into view updates.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ClickableListAdapter;
import app.upgrade2.UpgradeViewModel;

import androidx.databinding.ViewDataBinding;

public abstract class ListScreenBinding extends ViewDataBinding {
	public UpgradeViewModel viewModel;
	public ClickableListAdapter listHandler;

	public final TextView titleText;
	public final RecyclerView recyclerView;
	public final Toolbar toolbar;

	public ListScreenBinding(Object c, View v, int i, TextView t, RecyclerView r, Toolbar bar) {
		super(c, v, i);
		titleText = t;
		recyclerView = r;
		toolbar = bar;
	}

	public abstract void setViewModel(UpgradeViewModel m);
	public abstract void setListHandler(ClickableListAdapter h);
}

/*
 * Abstract binding for audio_adjustor_layout that holds five text views, a button and two seek
 * bars, all fixed at construction, plus the device view model slot. The inflate methods create the
 * concrete binding with no parent, so the caller must attach the root view itself, and the view
 * model is applied only through setViewModel.
 */
package app.binding;

import com.talvero.R;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.upgrade2.DeviceViewModel;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

public abstract class SeekBarBinding extends ViewDataBinding {
	public DeviceViewModel viewModel;

	public final TextView leftLabel;
	public final TextView rightLabel;
	public final Button actionButton;
	public final SeekBar volumeSeekBar;
	public final SeekBar brightnessSeekBar;
	public final TextView valueText;
	public final TextView minText;
	public final TextView maxText;

	public SeekBarBinding(Object c, View v, int i, TextView a, TextView b, Button o, SeekBar s, SeekBar p, TextView t, TextView m, TextView n) {
		super(c, v, i);
		leftLabel = a;
		rightLabel = b;
		actionButton = o;
		volumeSeekBar = s;
		brightnessSeekBar = p;
		valueText = t;
		minText = m;
		maxText = n;
	}

	public static SeekBarBinding inflate(LayoutInflater l) {DataBindingUtil.getDefaultComponent(); return inflate(l, null);}

	public static SeekBarBinding inflate(LayoutInflater l, Object c) {return (SeekBarBinding) ViewDataBinding.inflateInternal(l, R.layout.audio_adjustor_layout, null, false, c);}

	public abstract void setViewModel(DeviceViewModel m);
}

/*
 * Dialog for a SeekBarPreference that lets the user pick an integer between the preference's min
 * and max. SeekBar counts from zero, so every position is offset by min: the bar's range is max
 * minus min, the label shows min plus progress, and confirming stores min plus progress. The value
 * is saved only if the preference's change listener accepts it.
 */
package cz.obdalia.widgets;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.obdalia.porter.secamcctv.R;

public class SeekBarDialogFragment extends PreferenceDialogFragmentCompat {
	private SeekBar seekBar;
	private TextView valueLabel;
	/**
	 * Keeps the label in step while dragging; with min 5 and progress 10 it shows 15.
	 */
	private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			valueLabel.setText(String.valueOf(getSeekBarPreference().getMin() + progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { }
	};

	private SeekBarPreference getSeekBarPreference() {
		return (SeekBarPreference) getPreference();
	}

	/**
	 * The key is stored under "key", the argument PreferenceDialogFragmentCompat reads to find the
	 * preference again, also after recreation.
	 */
	public static SeekBarDialogFragment newInstance(Preference preference) {
		SeekBarDialogFragment fragment = new SeekBarDialogFragment();
		Bundle arguments = new Bundle(1);
		arguments.putString("key", preference.getKey());

		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	protected void onBindDialogView(View layout) {
		super.onBindDialogView(layout);

		TextView primaryMsgView = (TextView) layout.findViewById(R.id.dialogSeekBarMessage);
		seekBar = (SeekBar) layout.findViewById(R.id.dialogSeekBar);
		valueLabel = (TextView) layout.findViewById(R.id.dialogSeekBarLabel);
		SeekBarPreference preference = getSeekBarPreference();

		primaryMsgView.setText(preference.getDialogMessage());
		// With min 5 and max 50 the bar spans 0 to 45, and a stored value of 20 becomes progress
		// 15.
		seekBar.setMax(preference.getMax() - preference.getMin());
		seekBar.setProgress(preference.getValue() - preference.getMin());
		seekBar.setOnSeekBarChangeListener(progressListener);
		// The stored value is shown directly; it equals min plus the progress set above.
		valueLabel.setText(String.valueOf(preference.getValue()));
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		// A cancelled or dismissed dialog leaves the stored value unchanged.
		if(positiveResult) {
			int progress = seekBar.getProgress() + getSeekBarPreference().getMin();

			// A change listener returning false vetoes the value, so nothing is persisted.
			if(getSeekBarPreference().callChangeListener(progress))
				getSeekBarPreference().setValue(progress);
		}
	}
}

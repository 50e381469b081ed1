/*
 * Integer preference with a min and max read from XML attributes, edited through the seek bar
 * dialog layout. setValue keeps the value in memory and persists it. If the XML summary contains
 * "$1", the summary is rewritten with the current value each time.
 */
package cz.obdalia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import cz.obdalia.porter.secamcctv.R;

public class SeekBarPreference extends DialogPreference {
	/**
	 * Read from the android "max" attribute with default 100; stays 0 when the preference is built
	 * without attributes.
	 */
	private int max;
	private int min;
	private int value;
	/**
	 * Set only when the initial summary contains "$1"; otherwise the summary is never changed by
	 * setValue.
	 */
	private String summaryFormat;

	public SeekBarPreference(Context context) {
		this(context, null);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		// Uses the edit text preference style as the default style attribute.
		this(context, attrs, R.attr.editTextPreferenceStyle);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		if(attrs != null) {
			max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
			// Unlike max, min is read from the app's own namespace, default 0.
			min = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "min", 0);
		}

		setDialogLayoutResource(R.layout.dialog_seek_bar);

		// A summary containing "$1" is used as a format showing the current value
		if(getSummary() != null) {
			String summary = getSummary().toString();

			if(summary.contains("$1")) {
				summaryFormat = summary;
			}
		}
	}

	public int getValue() {
		return value;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Yields 20 when the default value attribute gives no integer.
		return a.getInt(index, 20);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// A restore reads the persisted int, falling back to 20 if none is stored; otherwise the
		// XML default from onGetDefaultValue is used.
		setValue(restoreValue ? getPersistedInt(20) : (Integer) defaultValue);
	}

	public void setValue(int value) {
		this.value = value;
		persistInt(value);

		// With a summary "Every $1 s" and value 30, the summary becomes "Every 30 s".
		if(summaryFormat != null)
			setSummary(summaryFormat.replace("$1", String.valueOf(value)));
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}
}

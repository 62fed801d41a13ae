/*
 * Builds a preference row with a seek bar and a value label under it. onCreateView makes the
 * nested layout, onBindView reads the stored int and wires the bar, and onProgressChanged stores
 * each user move the change listener accepts. The units and max must be set before the view binds,
 * because onBindView copies them into the bar and label at that point.
 */
package com.syrifen.coc.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A number from 0 to max, stored as an int under its key and shown between its two units.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private int mMax = 100;
	private int mValue = 0;
	private String mUnitLeft = "";
	private String mUnitRight = "";
	/**
	 * Label of the last bound view, which showValue writes into, so it stays null until onBindView
	 * has run.
	 */
	private TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUnitLeft(String unitLeft) {
		mUnitLeft = unitLeft;
	}

	public void setUnitRight(String unitRight) {
		mUnitRight = unitRight;
	}

	public void setMax(int max) {
		mMax = max;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(parent));

		LinearLayout row = new LinearLayout(getContext());
		SeekBar seekBar = new SeekBar(getContext());
		row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		row.addView(new TextView(getContext()));
		layout.addView(row);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Opens on the stored value.
		mValue = getPersistedInt(mValue);

		// Child 0 of the outer layout is the default preference view and child 1 is the row from
		// onCreateView, with the bar at 0 and the label at 1, so changing that layout means
		// changing these indexes.
		ViewGroup row = (ViewGroup) ((ViewGroup) view).getChildAt(1);
		SeekBar seekBar = (SeekBar) row.getChildAt(0);
		mValueText = (TextView) row.getChildAt(1);
		seekBar.setMax(mMax);
		seekBar.setProgress(mValue);
		seekBar.setOnSeekBarChangeListener(this);
		showValue();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The setProgress call in onBindView passes fromUser false and is not stored, and a move
		// the change listener rejects leaves the stored value and the label as they were.
		if (fromUser && callChangeListener(progress)) {
			mValue = progress;
			persistInt(progress);
			showValue();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private void showValue() {
		// For example, an empty left unit and a right unit of "%" show 40 as "40%".
		mValueText.setText(mUnitLeft + mValue + mUnitRight);
	}
}

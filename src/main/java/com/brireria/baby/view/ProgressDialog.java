package com.brireria.baby.view;

import android.content.Context;

/**
 * The app's progress dialog. A Formatter, when set, gives the text shown under the bar in place
 * of the progress numbers.
 */
public class ProgressDialog extends android.app.ProgressDialog {

	public interface Formatter {
		String format(int progress, int max);
	}

	private Formatter mFormatter;
	private int mNumberProgress;
	private int mNumberMax;

	public ProgressDialog(Context context) {
		super(context);
	}

	public void setProgressNumberFormatter(Formatter formatter) {
		mFormatter = formatter;
		updateNumber();
	}

	@Override
	public void setProgress(int value) {
		super.setProgress(value);
		// The raw values are kept so the formatter always sees the last ones set.
		mNumberProgress = value;
		updateNumber();
	}

	@Override
	public void setMax(int max) {
		super.setMax(max);
		mNumberMax = max;
		updateNumber();
	}

	// The values are kept here because an indeterminate bar drops its progress.
	private void updateNumber() {
		if (mFormatter != null) {
			// The text is used as a format string, so % is doubled: "50%" becomes "50%%" and shows
			// as "50%".
			setProgressNumberFormat(mFormatter.format(mNumberProgress, mNumberMax).replace("%", "%%"));
		}
	}
}

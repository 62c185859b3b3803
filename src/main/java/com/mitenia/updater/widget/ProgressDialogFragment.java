/*
 * Dialog that shows the download of a new version: a bar, and the progress and maximum written
 * with the number format that AppUpdater sets (String.format(format, progress, max)).
 */
package com.mitenia.updater.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialogFragment extends UpdateDialogFragment {
    public interface OnClickBtnListener {
        void clicked(ProgressDialogFragment dialogFragment, int which);
    }

    /** Steps of the bar, which shows progress / max. */
    private static final int BAR_STEPS = 1000;

    private OnClickBtnListener listener;
    /**
     * Stored as floats so the setters can be called before the view exists; refresh copies them
     * into the bar and text once createContentView has run.
     */
    private float max;
    private float progress;
    /**
     * Both values are formatted with six decimals until a format is set, for example "0.000000 /
     * 50000.000000".
     */
    private String numberFormat = "%1f / %2f";
    private ProgressBar bar;
    private TextView numbers;

    public void setOnButtonClickListener(OnClickBtnListener listener) {
        this.listener = listener;
    }

    public void setMax(float max) {
        this.max = max;
        refresh();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        refresh();
    }

    public void setProgressNumberFormat(String format) {
        numberFormat = format;
        refresh();
    }

    @Override
    protected View createContentView() {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        bar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(BAR_STEPS);
        numbers = new TextView(getActivity());
        layout.addView(bar);
        layout.addView(numbers);
        refresh();
        return layout;
    }

    /**
     * Returns early until createContentView has built the bar and text, so setters called earlier
     * only store their values.
     */
    private void refresh() {
        if (bar == null) {
            return;
        }
        // Scaled to 1000 steps and capped at full: progress 25000 of max 50000 gives 500. A max of
        // 0, as for a download of unknown size, leaves the bar empty.
        bar.setProgress(max > 0 ? (int) (BAR_STEPS * Math.min(progress / max, 1f)) : 0);
        // The format receives two floats, so it has to use float conversions such as %f; %d would
        // throw an IllegalFormatConversionException.
        numbers.setText(String.format(numberFormat, progress, max));
    }

    @Override
    protected void onButtonClicked(int which) {
        if (listener != null) {
            listener.clicked(this, which);
        }
    }
}

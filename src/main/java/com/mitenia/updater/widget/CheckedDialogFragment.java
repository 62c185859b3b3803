/*
 * Dialog that shows a found new version: its release notes with a chosen gravity, and the
 * download and quit buttons.
 */
package com.mitenia.updater.widget;

import android.widget.TextView;

public class CheckedDialogFragment extends UpdateDialogFragment {
    public interface OnClickBtnListener {
        void clicked(CheckedDialogFragment dialogFragment, int which);
    }

    private int messageGravity = -1;
    private OnClickBtnListener listener;

    public void setMessageGravity(int gravity) {
        messageGravity = gravity;
    }

    public void setOnButtonClickListener(OnClickBtnListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (messageGravity != -1) {
            ((TextView) getDialog().findViewById(android.R.id.message)).setGravity(messageGravity);
        }
    }

    @Override
    protected void onButtonClicked(int which) {
        if (listener != null) {
            listener.clicked(this, which);
        }
    }
}

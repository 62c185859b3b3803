/*
 * Base of the updater's dialogs: a title, a message and up to two buttons. The positive button
 * reports which 1 and the negative one which 2 to onButtonClicked; neither closes the dialog by
 * itself.
 */
package com.mitenia.updater.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

abstract class UpdateDialogFragment extends DialogFragment {
    private String title;
    private String message;
    private String positiveButton;
    private String negativeButton;
    private boolean canceledOnTouchOutside = true;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveButton(String text) {
        positiveButton = text;
    }

    public void setNegativeButton(String text) {
        negativeButton = text;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
    }

    /** The view shown under the message, or null for none. */
    protected View createContentView() {
        return null;
    }

    protected abstract void onButtonClicked(int which);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title).setMessage(message).setView(createContentView());
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, null);
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, null);
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners set after show replace the builder's closing ones.
        AlertDialog dialog = (AlertDialog) getDialog();
        bind(dialog.getButton(AlertDialog.BUTTON_POSITIVE), 1);
        bind(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), 2);
    }

    private void bind(View button, final int which) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(which);
            }
        });
    }
}

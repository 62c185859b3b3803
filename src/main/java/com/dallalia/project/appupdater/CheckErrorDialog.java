/*
 * Modal dialog that shows an update error message with two choices: OK dismisses it and runs
 * another version check, Cancel dismisses it and finishes the current Unity activity. The text
 * must be set through SetContent before show, because onCreate copies mContent into the view once,
 * when the dialog is first shown.
 */
package com.dallalia.project.appupdater;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dallalia.project.R;
import com.unity3d.player.UnityPlayer;

public class CheckErrorDialog extends Dialog {
    protected String mContent = "";

    public CheckErrorDialog(Context context) {
        //设置一个默认的dialog style
        super(context);
        //去掉默认的dialog标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置点击其他区域dialog不会消失
        setCancelable(false);
        // Together with setCancelable(false), neither the back key nor taps outside close it, so
        // the user must pick a button.
        setCanceledOnTouchOutside(false);
        //把背景设置为透明
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_dialog_check_error);

        TextView tvMsg = (TextView) findViewById(R.id.tv_msg);
        tvMsg.setText(mContent);

        Button btnOK = (Button) findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The dialog is dismissed first, so if the retry fails again only the new error
                // dialog remains on screen.
                AppUpdaterUtils.CallUpdaterCheckVersion();
            }
        });
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                UnityPlayer.currentActivity.finish();
            }
        });
    }
    public void SetContent(String content) {
        mContent = content;
    }
}

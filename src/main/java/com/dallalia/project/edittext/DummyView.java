/*
 * Transparent root container for the input window; it catches the back key so an open input box
 * closes instead of the key being dispatched further.
 */
package com.dallalia.project.edittext;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class DummyView extends LinearLayout{
  public DummyView(Context context) {
    super(context);
    
    setBackgroundColor(Color.TRANSPARENT);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    Log.d("Main", "DummyView.dispatchKeyEvent");
    // Only key-up counts; the down event still goes to super.
    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
    {
      if(EditTextModel.instance().handleBackPress()) {
        Log.d("Main", "DummyView handled key event");
        return true;
      }
    }
    return super.dispatchKeyEvent(event);
  }
}

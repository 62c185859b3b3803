/*
 * Holds the settings and state of one native text input shared between Unity and Android, and
 * sends its events back to Unity. Unity calls openInput with a JSON description. That JSON is
 * parsed on the main thread into the public fields that InputView reads, and the single InputView
 * is then created once and shown. InputView and DummyView call back into handleNewText,
 * closeInput, updateUIOffset and handleBackPress, which pass strings to the Unity object named in
 * _csObjectName through UnitySendMessage.
 */
package com.dallalia.project.edittext;

import android.app.Activity;

import com.dallalia.project.util.MainThreadHandler;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTextModel {
  //类变量
  protected static EditTextModel _instance = null;
  protected static String _csObjectName = "_UIInputExManager";
  protected static String _csTextChangedCallback = "TextChangedCallback";
  protected static String _csCloseKeyboardCallback = "CloseKeyboardCallback";

  public EditTextModel(){
  }
  
  /**
   * Creates the shared instance lazily; every caller in these files goes through it, so all state
   * here is global.
   */
  public static EditTextModel instance(){
    if(_instance == null){
      _instance = new EditTextModel();
    }
    return _instance;
  }
  
  //成员变量
  protected InputView _inputView = null;
  
  public float fontSize = 32f;
  public double rectBottomY = 0.0;
  public double rectTopY = 0.0;
  public double rectLeftX = 0.0;
  public double rectRightX = 0.0;
  public String hint;
  public String text;
  public String textColor = "#ffffff";
  public String hintColor = "#666666";
  public boolean textBold = true;
  public int limit;
  
  public void openInput(final String rectJson){
    MainThreadHandler.instance().post( new Runnable(){
      public void run(){
        openInputInUiThread(rectJson);
      }
    } );
  }
  
  public void refreshText(final String text) {
    MainThreadHandler.instance().post( new Runnable() {
      @Override
      public void run() {
        // Sets the input text without firing the text watcher, so text pushed from Unity is not
        // sent back through handleNewText.
        EditTextModel.this.text = text;
        if(_inputView != null)
          _inputView.setTextWithoutListener(text);
      }
    });
  }
  
  private void openInputInUiThread(String rectJson){
    try {
      JSONObject data = new JSONObject(rectJson);
      hint = data.optString("hint", "");
      // A limit of zero or below, including the -1 default, means InputView installs no length
      // filter.
      limit = data.optInt("limit", -1);
      text = data.optString("text", "");
      fontSize = (float) data.optDouble("fontSize", 32f);
      rectLeftX = data.optDouble("rectMinX", 0);
      rectRightX = data.optDouble("rectMaxX", 0);
      // The min Y of the rect becomes the bottom and the max Y becomes the top; InputView
      // subtracts rectTopY from the window height, so Y is counted upward from the bottom.
      rectBottomY = data.optDouble("rectMinY", 0);
      rectTopY = data.optDouble("rectMaxY", 0);
      textColor = data.optString("textColor", "#ffffff");
      hintColor = data.optString("hintColor", "#666666");
      textBold = data.optBoolean("textBold", true);
      
      showInputView();
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /** 强制关闭键盘 **/
  public void forceCloseInput() {
    UnityPlayer.currentActivity.runOnUiThread( new Runnable(){
      public void run(){
        if(_inputView != null && _inputView.isShowing())
        {
          _inputView.closeInput(false);
        }
      }});
  }
  
  private void showInputView() {
    Activity activity = UnityPlayer.currentActivity;
    if(_inputView == null) {
      _inputView = new InputView(activity);
    }
    _inputView.show();
  }
  
  public void invalidateInputView() {
    if(_inputView != null)
      _inputView.invalidate();
  }
  
  public boolean handleBackPress() {
    if(_inputView != null && _inputView.isShowing()) {
      _inputView.closeInput(false);
      return true;
    }
    return false;
  }
  
  public void handleNewText(String text) {
    UnityPlayer.UnitySendMessage(_csObjectName, _csTextChangedCallback, text);
  }
  
  public void closeInput(boolean isSubmit) {
    // Unity receives "submit" for Done or the OK button and "finish" for every other close.
    String text = isSubmit ? "submit" : "finish";
    UnityPlayer.UnitySendMessage(_csObjectName, _csCloseKeyboardCallback, text);
  }
  
  public void updateUIOffset(int offset) {
    // 更新UI的偏移
    UnityPlayer.UnitySendMessage(_csObjectName, "UpdateUIOffset", offset+"");
  }
}

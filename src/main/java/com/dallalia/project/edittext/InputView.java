/*
 * Builds and drives a floating EditText window laid over the Unity view at the rectangle held in
 * EditTextModel. The constructor inflates the layout, wires the listeners and adds a transparent
 * DummyView window to the WindowManager once. show then restyles the EditText from the model,
 * positions the window and requests the keyboard. While the window is shown, a global layout
 * listener on the activity content re-reads the visible display frame, so changes in keyboard
 * height move the window and report a scroll offset to Unity. closeInput undoes this: it clears
 * the text, detaches the listener, hides the keyboard, recomputes the offset for a full-height
 * frame and hides the window.
 */
package com.dallalia.project.edittext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallalia.project.unitylog.UnityLogModel;
import com.dallalia.project.util.MainThreadHandler;
import com.dallalia.project.util.PlatformUtils;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class InputView {
  protected Context _context;
  protected EditText _editText;
  protected View _layoutRootView;  // _rootview的子视图
  protected View _layoutContentView;
  protected DummyView _rootView;
  /**
   * Registered on _actContentParent only between show and closeInput.
   */
  protected OnGlobalLayoutListener _globalLayoutListener;
  protected View _actContentParent;
  protected TextWatcher _textWatcher = null;
  protected Button _btnOk;
  
  public InputView(final Activity activity) {
    _context = activity;

    _textWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // textEdit文本变化时，发送给Unity
        EditTextModel.instance().handleNewText(_editText.getText().toString());
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      public void afterTextChanged(Editable s) { }
    };

    // 加载输入框布局
    LayoutInflater inflater = activity.getLayoutInflater();
    _layoutRootView = inflater.inflate(
        PlatformUtils.GetResID(activity, "layout", "game_dialog_input"), null);
    _layoutContentView = _layoutRootView.
        findViewById(PlatformUtils.GetResID(activity, "id", "layout_content"));
    
    // 初始化控件
    _editText = (EditText) _layoutRootView.
        findViewById(PlatformUtils.GetResID(activity, "id", "edit_input"));
    _btnOk = (Button) this._layoutRootView.
        findViewById(PlatformUtils.GetResID(activity, "id", "btn_ok"));
    _btnOk.setVisibility(View.GONE);

    // 绑定相关事件
    _editText.setOnEditorActionListener(  new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)  {
        // Done submits; any other editor action is left to default handling by returning false.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          // 完成回车
          closeInput(true);
          return true;
        }
        else {
          return false;
        }
      }
    });
    _editText.addTextChangedListener(_textWatcher);
    
    // 输入类型：password、number、text、web、email等
    _editText.setInputType(InputType.TYPE_CLASS_TEXT);
    
    _editText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openIME();
      }
    });
    _btnOk.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        closeInput(true);
      }
    });
    LinearLayout linearLayoutRoot = (LinearLayout) _layoutRootView.
        findViewById(PlatformUtils.GetResID(activity, "id", "layout_root"));
    linearLayoutRoot.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        UnityLogModel.instance().log("click layout root");
        // Taps handled by layout_root close without submitting, so Unity receives "finish".
        closeInput(false);
      }
    });

    _metrics = new DisplayMetrics();
    Display display = activity.getWindowManager().getDefaultDisplay();
    display.getMetrics(_metrics);
    UnityLogModel.instance().log( String.format("InputView.ctor, metrics size=%d, %d",
        _metrics.widthPixels, _metrics.heightPixels));
    PrintDisplayRealSize(display);
    // 设置窗口可见区域变化监听回调
    final Window rootWindow = activity.getWindow();
    // The visible frame is read once here so _visibleRect is never null when adjustViewOffset
    // first runs.
    Rect rect = UpdateVisiableRect(rootWindow);
    // Fixed at construction as the larger of the display height and the visible frame height;
    // every offset below is measured against it.
    _windowHeight = Math.max(_metrics.heightPixels, rect.height());

    _actContentParent = activity.getWindow().getDecorView().findViewById(android.R.id.content);
    _globalLayoutListener = new OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        // Refreshes _visibleRect before the offset is recomputed; when the keyboard opens or
        // resizes, the frame bottom moves and the window follows.
        UpdateVisiableRect(rootWindow);
        adjustViewOffset();
      }
    };
    
    // 创建根布局（透明）
    _rootView = new DummyView(_context);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // The inflated layout sits inside the DummyView so back key events pass through
    // DummyView.dispatchKeyEvent.
    _rootView.addView(_layoutRootView, lp);
    
    // 初始化外层布局 - 添加到UI层
    WindowManager.LayoutParams lyParams = new WindowManager.LayoutParams();
    lyParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    lyParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    lyParams.format = PixelFormat.TRANSPARENT;
    lyParams.gravity = Gravity.BOTTOM;
    lyParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    lyParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
    // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it, so the
    // Unity view stays interactive.
    lyParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    // The window is added only here and is hidden or shown afterwards; EditTextModel keeps this
    // instance for reuse.
    activity.getWindowManager().addView(_rootView, lyParams);

    _rootView.setFocusable(true);
    _rootView.setFocusableInTouchMode(true);
  }
  protected Rect UpdateVisiableRect(Window rootWindow) {
    Rect rect = new Rect();
    View view = rootWindow.getDecorView();
    // The frame excludes the area covered by system bars and the soft keyboard, so its bottom
    // rises to the keyboard top while the keyboard is open.
    view.getWindowVisibleDisplayFrame(rect);
    _visibleRect = rect;
    UnityLogModel.instance().log(String.format("UpdateVisiableRect: left=%d, right=%d, top=%d, bottom=%d", 
        rect.left, rect.right, rect.top, rect.bottom));
    return rect;
  }
  
  protected void PrintDisplayRealSize(Display display) {
    DisplayMetrics realMetrics = new DisplayMetrics();
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      display.getRealMetrics(realMetrics);
      UnityLogModel.instance().logFormat("PrintDisplayRealSize: %d,%d", realMetrics.widthPixels, realMetrics.heightPixels);
    }
  }

  /** 打开键盘 **/
  protected void openIME() {
    // 将焦点请求到EditText
    _editText.requestFocus();

    // 打开键盘
    InputMethodManager inputManager = 
        (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Focus is requested first because showSoftInput acts on the view that currently holds input
    // focus.
    inputManager.showSoftInput(_editText, 0);
  }
  
  /** 尝试换成默认输入法及上一次的子类型 **/
  @SuppressWarnings("unused")
  void tryChangeInputMethod() {
    InputMethodManager imm = 
        (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Looks for the enabled IME whose id matches the system default; if none matches, the loop
    // ends with no change.
    String defaultImeId = Settings.Secure.getString(
            _context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    InputMethodSubtype currentInputMethodSubtype = imm.getLastInputMethodSubtype();
    UnityLogModel.instance().log("default input method id: " + defaultImeId);
    final List<InputMethodInfo> imis = imm.getEnabledInputMethodList();
    final int imisSize = imis.size();
    for (int i = 0; i < imisSize; ++i) {
        final InputMethodInfo imi = imis.get(i);
        if (imi.getId().equals(defaultImeId)) {
            final int subtypesSize = imi.getSubtypeCount();
            boolean foundSubtypeId = false;
            for (int j = 0; j < subtypesSize; ++j) {
                // If the last used subtype belongs to the default IME, both are restored together;
                // otherwise only the IME is set.
                if (imi.getSubtypeAt(j).equals(currentInputMethodSubtype)) {
                    UnityLogModel.instance().log("find subtype at index: " + j);
                    foundSubtypeId = true;
                    break;
                }
            }
            if (foundSubtypeId) {
                imm.setInputMethodAndSubtype(_actContentParent.getWindowToken(), defaultImeId, currentInputMethodSubtype);
            }
            else {
                // Case of the subtype not found.
                imm.setInputMethod(_actContentParent.getWindowToken(), defaultImeId);
            }
            UnityLogModel.instance().log("setInputMethod succeed");
            break;
        }
    }
}
  
  /** 关闭键盘 **/
  protected void closeIME() {
    InputMethodManager inputManager = 
        (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the EditText window token, so this hides the keyboard opened for this window.
    inputManager.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
  }

  public void updateEditTextParams() {
    EditTextModel dataModel = EditTextModel.instance();
    // Cleared first without the watcher, so Unity gets no change event while the field is
    // restyled.
    setTextWithoutListener("");

    // 设置字号
    _editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dataModel.fontSize);
    // 设置hint颜色
    int hintColor = Color.parseColor(dataModel.hintColor);
    _editText.setHintTextColor(hintColor);
    // 设置hint
    _editText.setHint(dataModel.hint);
    // 设置字体颜色
    int textColor = Color.parseColor(dataModel.textColor);
    _editText.setTextColor(textColor);

    if(dataModel.textBold) {
      _editText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }
    else {
      _editText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    }

    InputFilter.LengthFilter maxLengthFilter;
    // A limit of 0 or below removes all filters; a limit of 10 installs LengthFilter(10), which
    // caps typed and pasted text at 10 characters.
    if(EditTextModel.instance().limit <= 0) {
      maxLengthFilter = null;
      _editText.setFilters(new InputFilter[0]);
    }
    else {
      maxLengthFilter = new InputFilter.LengthFilter(EditTextModel.instance().limit);
      _editText.setFilters(new InputFilter[]{maxLengthFilter});
    }
    // 然后再设字符串
    setTextWithoutListener(dataModel.text);
    _editText.setSelection(_editText.getText().length());

    adjustEditTextOffset();
  }
  
  /*************** 当软件盘弹起时的一些参数 ***************/
  protected int _windowHeight = 0;
  protected DisplayMetrics _metrics = null;
  protected Rect _visibleRect = null;
  @SuppressWarnings("deprecation")
  public static void removeOnGlobalLayoutListener(View view, OnGlobalLayoutListener listener) {
    // Below API 16 only the deprecated removeGlobalOnLayoutListener name exists.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
    } else {
      view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
  }
  
  public void show() {
    _rootView.setVisibility(View.VISIBLE);
    // Removing before adding keeps a single registration when show is called again.
    removeOnGlobalLayoutListener(_actContentParent, _globalLayoutListener);
    _actContentParent.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);

    // 更新EditText的外观
    updateEditTextParams();
    adjustViewOffset();

    // 请求键盘
    MainThreadHandler.instance().postDelayed( new Runnable(){
      @Override
      public void run(){
        openIME();
      }
    }, 200 );
  }
  
  public void invalidate() {
    
  }
  
  public void adjustViewOffset() {
    // 整个界面，需要调整的偏移距离
    int offset = Math.max(0, (int)(_windowHeight +_visibleRect.top - _visibleRect.bottom - EditTextModel.instance().rectBottomY));
    EditTextModel.instance().updateUIOffset(offset);
    adjustEditTextOffset();
  }
  
  public void adjustEditTextOffset() {
    // 从模型取得遮罩区域
    EditTextModel model = EditTextModel.instance();
    Activity activity = UnityPlayer.currentActivity;

    int offset = Math.max(0, (int)(_windowHeight +_visibleRect.top - _visibleRect.bottom - EditTextModel.instance().rectBottomY));

    // EditText宽度与遮罩区域一致
    ViewGroup.LayoutParams lp = _editText.getLayoutParams();
    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(lp);
    // The EditText takes the rect width, for example rectLeftX 100 and rectRightX 700 give 600
    // pixels.
    lp2.width = (int)(model.rectRightX - model.rectLeftX);
    _editText.setLayoutParams(lp2);

    // 设置EditText布局参数
    _editText.setPadding(0, 0, 0, 0);
    _editText.setBackgroundColor(Color.TRANSPARENT);
    
    // 调整根布局位置
    WindowManager.LayoutParams lyParams = (WindowManager.LayoutParams)_rootView.getLayoutParams();
    lyParams.gravity = Gravity.LEFT | Gravity.TOP;
    lyParams.x = (int)model.rectLeftX;
    // LEFT|TOP gravity makes y a distance from the top. With _windowHeight 2000, rectTopY 400,
    // offset 500 and frame top 0, y = 1600 - 500 + 0 = 1100, moved up by the same 500 pixels
    // reported to Unity.
    lyParams.y = (int)(_windowHeight - model.rectTopY) - offset + _visibleRect.top;
    activity.getWindowManager().updateViewLayout(_rootView, lyParams);
  }
  
  public boolean isShowing() {
    // Visibility is the only show state; show sets VISIBLE and closeInput sets GONE.
    return _rootView.getVisibility() == View.VISIBLE;
  }
  
  public void setTextWithoutListener(String text) {
    // Detaching the watcher around setText keeps programmatic changes from reaching handleNewText.
    _editText.removeTextChangedListener(_textWatcher);
    _editText.setText(text);
    _editText.addTextChangedListener(_textWatcher);
  }
  
  public void closeInput(boolean isSubmit) {
    // 清空TextEdit文本，以便关闭后再次打开输入框时能显示hint
    setTextWithoutListener("");
    
    // The listener is detached before the keyboard hides, so the resulting layout change does not
    // move the window again.
    removeOnGlobalLayoutListener(_actContentParent, _globalLayoutListener);
    closeIME();
    
    // Treats the whole display as visible, so adjustViewOffset sends the no-keyboard offset, which
    // is 0 when _windowHeight equals the display height.
    _visibleRect = new Rect(0, 0, _metrics.widthPixels, _metrics.heightPixels);
    adjustViewOffset();
    _rootView.setVisibility(View.GONE);
    
    // Reports the close to Unity last, after the window is hidden.
    EditTextModel.instance().closeInput(isSubmit);
  }
  
}

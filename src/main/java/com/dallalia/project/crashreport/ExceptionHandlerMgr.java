/*
 * Installs itself as the process-wide default uncaught exception handler and passes each uncaught
 * exception to every handler it displaced. TryFixHandler backs up whatever default it finds and
 * takes back the default slot. uncaughtException then moves handlers whose class name contains the
 * Bugly package to the end of the list and calls the saved handlers from last to first, so those
 * run first. A call-depth counter drops exceptions that arrive while a dispatch is in progress.
 */
package com.dallalia.project.crashreport;

import android.util.Log;

import java.util.ArrayList;

public class ExceptionHandlerMgr implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "ExceptionHandlerMgr";

    // region 单例模式

    protected static ExceptionHandlerMgr _instance = null;

    public static ExceptionHandlerMgr GetInstance() {
        if (_instance == null) {
            _instance = new ExceptionHandlerMgr();
        }
        return _instance;
    }

    // endregion

    // region Protected Member

    protected int _callLv = 0;
    /**
     * Displaced handlers in the order they were found; TryFixHandler never adds null or a
     * duplicate.
     */
    protected ArrayList<Thread.UncaughtExceptionHandler> _handlerList = new ArrayList<>();

    // endregion

    // region Static Support Method

    public static String Handler2String(Thread.UncaughtExceptionHandler handler) {
        return handler != null ? handler.getClass().getCanonicalName() : "null";
    }

    // endregion

    // region public Method

    public void TryFixHandler() {
        // Does nothing while the manager is still the default. Example: default A makes the list
        // [A]; if B later becomes default, the next call makes it [A, B] and restores the manager.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler instanceof ExceptionHandlerMgr) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
        if (handler != null && !_handlerList.contains(handler)) {
            Log.i(TAG, String.format("backup handler=%s", ExceptionHandlerMgr.Handler2String(handler)));
            _handlerList.add(handler);
        }
    }

    public void PrintHandlerSet() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Log.i(TAG, String.format("current default=%s", ExceptionHandlerMgr.Handler2String(handler)));
        handler = Thread.currentThread().getUncaughtExceptionHandler();
        Log.i(TAG, String.format("current handler=%s", ExceptionHandlerMgr.Handler2String(handler)));
        Log.i(TAG, String.format(">>>count=%d", _handlerList.size()));
        for (Thread.UncaughtExceptionHandler i : _handlerList) {
            Log.i(TAG, String.format(">>>handler=%s", ExceptionHandlerMgr.Handler2String(i)));
        }
    }

    // endregion

    // region Protected Method

    // 将Bugly的处理器移到列表末尾，使其最先被调用
    protected void SortHandlerList() {
        // Handlers are matched by canonical class name; a null name, which anonymous classes have,
        // is never moved.
        int size = _handlerList.size();
        for (int i = 0; i < size; ++i) {
            Thread.UncaughtExceptionHandler handler = _handlerList.get(i);
            String canonicalName = handler.getClass().getCanonicalName();
            if (canonicalName != null && canonicalName.contains("com.tencent.bugly.")) {
                _handlerList.remove(i);
                _handlerList.add(handler);
            }
        }
    }

    // endregion

    // region UncaughtExceptionHandler 回调方法

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Blocks re-entry: an exception raised while saved handlers are running returns here
        // without being dispatched.
        if (_callLv > 0) {
            Log.e(TAG, "call lv > 0");
            return;
        }

        Log.e(TAG, "dispatch uncaughtException", ex);
        ++_callLv;
        SortHandlerList();
        int count = _handlerList.size();
        // Walking backwards runs the most recently saved handler first; for [A, B] with neither
        // from Bugly, B is called and then A.
        for (int i = count - 1; i >= 0; --i) {
            Thread.UncaughtExceptionHandler handler = _handlerList.get(i);
            if (handler != null) {
                Log.i(TAG, String.format("dispatch handler=%s",
                        ExceptionHandlerMgr.Handler2String(handler)));
                handler.uncaughtException(thread, ex);
            }
        }
        --_callLv;
    }

    // endregion
}

/*
 * Wires the Bugly crash reporter into the app and offers hooks that trigger test ANR, native and
 * Java crashes on the main thread. Init relies on ExceptionHandlerMgr to remain the process-wide
 * default uncaught exception handler while the reporter sets up its own handling.
 */
package com.dallalia.project.crashreport;

import android.app.Application;
import android.content.Context;

import com.dallalia.project.util.MainThreadHandler;
import com.tencent.bugly.crashreport.CrashReport;

public class BuglyUtils {
    // 确定是否启用Bugly
    protected static boolean ENABLE_BUGLY = true;

    public static boolean IsEnableBugly() {
        return ENABLE_BUGLY;
    }

    public static void Init(Application app) {
        if (!IsEnableBugly()) {
            return;
        }

        // 尝试接管异常处理流程
        ExceptionHandlerMgr.GetInstance().TryFixHandler();
        // 初始化
        Context context = app.getBaseContext();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setAppChannel("game");
        // The takeover runs before and after this call: if initialization installs its own default
        // handler, the second TryFixHandler backs it up into the manager's list and makes the
        // manager the default again.
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
        // 再次尝试接管异常处理流程
        ExceptionHandlerMgr.GetInstance().TryFixHandler();
    }

    /**
     * 在主线程上测试ANR。
     */
    public static void TestANRCrash() {
        // Posting runs the simulated crash through the main-thread handler, whatever thread the
        // caller is on.
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                CrashReport.testANRCrash();
            }
        });
    }

    /**
     * 在主线程上测试Native崩溃。
     */
    public static void TestNativeCrash() {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                CrashReport.testNativeCrash();
            }
        });
    }

    /**
     * 打印当前异常处理器后，在主线程上测试Java崩溃。
     */
    public static void TestJavaCrash() {
        MainThreadHandler.instance().post(new Runnable() {
            @Override
            public void run() {
                // Logs the default handler and the saved list first, so the log shows where the
                // following crash will be dispatched.
                ExceptionHandlerMgr.GetInstance().PrintHandlerSet();
                CrashReport.testJavaCrash();
            }
        });
    }
}

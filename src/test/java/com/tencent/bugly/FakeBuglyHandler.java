package com.tencent.bugly;

import java.util.List;

/** A handler in Bugly's package, which ExceptionHandlerMgr calls first; it records the call. */
public class FakeBuglyHandler implements Thread.UncaughtExceptionHandler {
    private final List<String> calls;

    public FakeBuglyHandler(List<String> calls) {
        this.calls = calls;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        calls.add("bugly");
    }
}

/*
 * Sends log text to Unity as a message to the _PlatformSDK object's Log method, through one lazily
 * created shared instance; logFormat formats first and, if formatting throws, sends a notice with
 * the raw format instead.
 */
package com.dallalia.project.unitylog;

import com.unity3d.player.UnityPlayer;

// 将日志发送到Unity代码中
public class UnityLogModel
{
    private static UnityLogModel _instance;

    public static String _csObjectName = "_PlatformSDK";

    protected String _csLogMethodName = "Log";

    public static UnityLogModel instance()
    {
        if (_instance == null)
        {
            _instance = new UnityLogModel();
        }

        return _instance;
    }

    public void log(String msg)
    {
        UnityPlayer.UnitySendMessage(_csObjectName, _csLogMethodName,
                msg);
    }

    public void logFormat(String format, Object... args)
    {
        try {
            // With no args the format goes out unchanged, so "50%" is sent as is instead of making
            // String.format throw.
            String msg = args == null || args.length <= 0 ? format :
                    String.format(format, args);

            log(msg);
        }
        catch (Exception e) {
            log("UnityLogModel.logFormat throws exception, format=" + format);
            e.printStackTrace();
        }
    }
}

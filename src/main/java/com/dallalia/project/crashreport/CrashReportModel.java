/*
 * Captures logcat output for the app's process into private files, so a later launch can see what
 * the previous run logged before it ended. At startup, init compares the pid saved in shared
 * preferences with the current one and, when they differ, dumps buffered log lines containing the
 * old pid. readLastLog, getLastLog and getLastErrorFlag then expose a saved capture to callers.
 * Every method reads UnityPlayer.currentActivity, so an activity must already be set.
 */
package com.dallalia.project.crashreport;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CrashReportModel {
    protected static CrashReportModel _instance = null;

    /**
     * Lazily creates the single instance on first call; there is no locking around the check.
     */
    public static CrashReportModel instance() {
        if(_instance == null) {
            _instance = new CrashReportModel();
        }
        return _instance;
    }

    /**
     * Streams the logcat lines that contain the pid into crashlog.txt, blocking the caller until
     * readLine returns null. exec runs no shell, so the lines are filtered here.
     */
    public void logLoop() {
        FileOutputStream fos = null;
        java.lang.Process process = null;
        try {
            Activity act = UnityPlayer.currentActivity;
            String pidstr = "" + android.os.Process.myPid();
            // MODE_PRIVATE truncates an existing crashlog.txt, so the earlier capture is lost
            // unless moveLastLog has already renamed it.
            fos = act.openFileOutput(CRASH_LOG_FILE_NAME, Context.MODE_PRIVATE);
            String command = "logcat";
            Log.d(TAG, "command=" + command);
            process = Runtime.getRuntime().exec(command);
            InputStream is = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while(true) {
                String line = br.readLine();
                if(line == null)
                    break;
                if(!line.contains(pidstr))
                    continue;
                fos.write((line + "\n").getBytes());
                // Flushing after every line keeps the file current if the process dies mid-stream.
                fos.flush();
            }
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            close(fos);
            if(process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Rotates crashlog.txt into lastcrashlog.txt. The old target is deleted first, so if
     * crashlog.txt does not exist the method leaves no lastcrashlog.txt at all.
     */
    public void moveLastLog() {
        try {
            Activity act = UnityPlayer.currentActivity;
            // 删除被替换的文件
            act.deleteFile(LAST_LOG_FILE_NAME);
            String crashlogPath = act.getFilesDir() + "/" + CRASH_LOG_FILE_NAME;
            String lastCrashlogPath = act.getFilesDir() + "/" + LAST_LOG_FILE_NAME;
            File from = new File(crashlogPath);
            File to = new File(lastCrashlogPath);
            if(from.exists()) {
                from.renameTo(to);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init() {
        dumpCrashLogWithLastPid();
    }

    /**
     * Does its work at most once per process: _lastPid equals myPid only after this method has
     * stored it. On a first launch the preference is absent, getInt yields -1 and nothing is
     * dumped. Example: saved pid 4123, current 5001 gives a dump of lines containing "4123" into
     * lastcrashlog.txt, then 5001 is saved.
     */
    public void dumpCrashLogWithLastPid() {
        if(_lastPid == android.os.Process.myPid()) {
            return;
        }
        Activity act = UnityPlayer.currentActivity;
        SharedPreferences pref = act.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        _lastPid = pref.getInt(KEY_LAST_PID, -1);
        if(_lastPid != -1) {
            dumpCrashLog(_lastPid, LAST_LOG_FILE_NAME);
        }
        _lastPid = android.os.Process.myPid();
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_LAST_PID, _lastPid);
        // commit writes synchronously, so the new pid is saved before this method returns.
        editor.commit();
    }

    /**
     * Runs "logcat -d", which prints the buffered log and exits. It keeps lines whose text
     * contains the pid digits and writes them to the named private file. When an external files
     * directory is available, the same lines also go to debuglog.txt there.
     */
    public void dumpCrashLog(int pid, String fileName) {
        FileOutputStream pos = null;
        FileOutputStream debugLogStream = null;
        java.lang.Process p = null;
        try {
            String pidstr = "" + pid;
            Activity act = UnityPlayer.currentActivity;
            // 删除被替换的文件
            act.deleteFile(fileName);
            pos = act.openFileOutput(fileName, Context.MODE_PRIVATE);

            // getExternalFilesDir returns null when shared storage is unavailable; only the
            // private file is written then.
            File externalRootDir = act.getExternalFilesDir(null);
            if (null != externalRootDir) {
                if(!externalRootDir.exists()){
                    externalRootDir.mkdirs();
                }
                String external_file_name = externalRootDir.getAbsolutePath() + "/debuglog.txt";
                File externalfile=new File(external_file_name);
                // Opened without append, so each dump replaces the previous debuglog.txt.
                debugLogStream=new FileOutputStream(externalfile);
            }

            String command = "logcat -d";

            p = Runtime.getRuntime().exec(command);
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while(true) {
                String line = br.readLine();
                if(line == null)
                    break;
                if(line.contains(pidstr)) {
                    byte[] bytes = (line + "\n").getBytes();
                    pos.write(bytes);
                    pos.flush();
                    if(debugLogStream != null) {
                        debugLogStream.write(bytes);
                        debugLogStream.flush();
                    }
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            close(pos);
            close(debugLogStream);
            if(p != null) {
                p.destroy();
            }
        }
    }

    /**
     * One-shot form of logLoop: writes the lines that logcat currently buffers and that contain
     * the pid into crashlog.txt, truncating it, and returns.
     */
    public void dumpCrashLog() {
        FileOutputStream fos = null;
        java.lang.Process process = null;
        try {
            Activity act = UnityPlayer.currentActivity;
            String pidstr = "" + android.os.Process.myPid();
            fos = act.openFileOutput(CRASH_LOG_FILE_NAME, Context.MODE_PRIVATE);
            String command = "logcat -d";
            process = Runtime.getRuntime().exec(command);
            InputStream is = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while(true) {
                String line = br.readLine();
                if(line == null)
                    break;
                if(!line.contains(pidstr))
                    continue;
                fos.write((line + "\n").getBytes());
                fos.flush();
            }
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            close(fos);
            if(process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Stores the caller's crash text in three places: the error log, the lastLog preference and a
     * private crashreport.log that is overwritten each time. Without a current activity, only the
     * error log gets it.
     */
    public void handleCrashLog(String log) {
        Log.e(TAG, log);
        Activity act = UnityPlayer.currentActivity;
        if (act == null) {
            Log.e(TAG, "UnityPlayer.currentActivity is null, will not save crash log into preferences and files!!!");
            return;
        }
        SharedPreferences pref = act.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_LAST_LOG, log);
        editor.commit();

        FileOutputStream cos;
        try {
            cos = act.openFileOutput("crashreport.log", Context.MODE_PRIVATE);
            cos.write(log.getBytes());
            cos.flush();
            cos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves inside the same private files directory used by openFileOutput; the file at that
     * path may not exist.
     */
    public String getLastLogFilePath() {
        Activity act = UnityPlayer.currentActivity;
        return act.getFileStreamPath(LAST_LOG_FILE_NAME).getAbsolutePath();
    }

    /**
     * Appends each line of crashlog.txt to _lastLog and sets _lastErrorFlag when a line starts
     * with 'E' or 'F'. Text accumulates across calls, so clearLastLog must run before a reread to
     * avoid duplicates; nothing shown ever resets the flag.
     */
    public void readLastLog() {
        BufferedReader br = null;
        try {
            Activity act = UnityPlayer.currentActivity;
            String crashlogPath = act.getFilesDir() + "/" + CRASH_LOG_FILE_NAME;
            File crashlog = new File(crashlogPath);
            if(!crashlog.exists()) {
                return;
            }

            FileInputStream fis = act.openFileInput(CRASH_LOG_FILE_NAME);
            br = new BufferedReader(new InputStreamReader(fis));
            while(true) {
                String line = br.readLine();
                if(line == null)
                    break;
                char flag = line.charAt(0);
                if(flag == 'E' || flag == 'F') {
                    _lastErrorFlag = true;
                }
                _lastLog += line + "\n";
            }
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            close(br);
        }
    }

    public String getLastLog() { return _lastLog; }
    public boolean getLastErrorFlag() { return _lastErrorFlag; }
    /**
     * Clears only the text; _lastErrorFlag stays as it was.
     */
    public void clearLastLog() { _lastLog = ""; }

    private static void close(Closeable stream) {
        if(stream == null) {
            return;
        }
        try {
            stream.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pid saved by dumpCrashLogWithLastPid; -1 also serves as the "no pid saved" value read from
     * preferences.
     */
    protected int _lastPid = -1;
    protected String _lastLog = "";
    protected boolean _lastErrorFlag = false;

    /**
     * Names are relative to the private files directory: crashlog.txt holds the current capture
     * and lastcrashlog.txt the rotated or previous-pid one.
     */
    protected static String CRASH_LOG_FILE_NAME = "crashlog.txt";
    protected static String LAST_LOG_FILE_NAME = "lastcrashlog.txt";

    protected static String PREF_NAME = "CrashReportModel";
    protected static String KEY_LAST_LOG = "lastLog";
    /**
     * Keeps the previous process's pid across launches.
     */
    protected static String KEY_LAST_PID = "lastPid";

    protected static String TAG = "CrashReportModel";
}

/*
 * Handles a voice-recording flow for Unity. The caller first sets a PCM path and an AMR path, and
 * each file is created empty if it is absent. convertLastListen then encodes the PCM file into the
 * AMR file, and readLastListen and saveLastListen read those AMR bytes or copy them to another
 * path. Results reach Unity through UnitySendMessage on the _PlatformSDK object, and multiLog
 * sends log lines to both Logcat and the Unity log. All paths live in one lazily created
 * singleton, so setPcmPath and setAmrPath must run before conversion or reading.
 */
package com.dallalia.project.speech;

import android.content.Context;
import android.media.AmrInputStream;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.dallalia.project.unitylog.UnityLogModel;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class SpeechModel {

	private static final String TAG = "SpeechModel";
	private static final boolean ENABLE_SPEECH = false;

	private static SpeechModel _instance = null;

	public static SpeechModel instance() {
		if (_instance == null) {
			_instance = new SpeechModel();
		}
		return _instance;
	}

	/**
	 * Unity object and method names used by the cs* helpers below; the object name matches
	 * PlatformSdkModel.UNITY_GO_NAME.
	 */
	private String _csObjectName = "_PlatformSDK";
	private String _csSucceedListenMethodName = "SucceedListen";
	private String _csFailedListenMethodName = "FailedListen";
	private String _csSucceedPlayAMRMethodName = "SucceedPlayAMR";
	private String _csFailedPlayAMRMethodName = "FailedPlayAMR";
	/**
	 * Both paths stay empty until their setters run; conversion and reading always use the most
	 * recently set value.
	 */
	private String _pcmPath = "";
	private String _amrPath = "";
	private String _text = "";
	private MediaPlayer _mplayer = null;
	private Context _context;
	private boolean _playerMute = false;
	private float _playerVolume = 1.0f;

	public void initModel() {
        multiLog("initModel");
    }

	private File getSaveDir() {
		boolean useFilesDir = !Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		File saveDir = null;
		if (!useFilesDir) {
			saveDir = _context.getExternalFilesDir(null);
		}
		if (saveDir == null) {
			saveDir = _context.getFilesDir();
		}
		return saveDir;
	}

	public void destroyModel() {
        multiLog("destroyModel");
    }

	/**
	 * Stores the path, then creates the parent directories and an empty file if the file is
	 * missing. An IOException is only printed, so the path is kept even when creation fails.
	 */
	public void setPcmPath(String path) {
        _pcmPath = path;
        File file = new File(_pcmPath);
        if(!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as setPcmPath, but for the AMR target that pcm2amr later writes into.
     */
    public void setAmrPath(String path) {
		_amrPath = path;
        File file = new File(_amrPath);
        if(!file.exists())
        {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	public boolean isListening() {
		return false;
	}

	public int startListening() {
        multiLog("startListening");
		return 0;
	}

	public void stopListening() {
        multiLog("stopListening");
	}

	public void cancelListening() {
        multiLog("cancelListening");
	}

	public boolean updateParam(String json) {
		return false;
	}

	/**
	 * Encodes _pcmPath into _amrPath. Any IOException, such as a missing PCM file, is logged and
	 * gives false; otherwise the result is true.
	 */
	public boolean convertLastListen() {
        try {
            pcm2amr(_pcmPath, _amrPath);
        } catch (IOException e) {
            e.printStackTrace();
            multiLog("failed to convertLastSpeak:" + e.toString());
            return false;
        }
        multiLog("succeed to convertLastSpeak");
        return true;
	}

	/**
	 * Reads the current AMR file and writes a copy to path. Returns false if reading gave null or
	 * the write failed, and logs that failure here in addition to any inner log.
	 */
	public boolean saveLastListen(String path) {
		boolean retVal = false;
        byte[] data = readLastListen();
        if(data != null) {
            retVal = saveAMR(data, path);
        }
		if (retVal == false) {
            multiLog("failed to saveLastListen");
        }
        return retVal;
    }

	public byte[] readLastListen() {
		return readAMR(_amrPath);
	}

	public boolean playAMR(String path) {
		return false;
	}

	public void playerSetMute(boolean mute) {
	}

	public void playerSetVolume(float volume) {
	}

    /**
     * Reads the whole file in 10 KB chunks into a growable buffer. For example, a 25 KB file takes
     * reads of 10, 10 and 5 KB before read returns -1. An empty file yields a zero-length array,
     * while a failure to open or read yields null.
     */
    public byte[] readAMR(String path) {
		byte[] buffer = new byte[10 * 1024];
		byte[] retBytes = null;
		ByteArrayBuffer bab = new ByteArrayBuffer(buffer.length);
		try {
			File audio = new File(path);
			FileInputStream fis = new FileInputStream(audio);
			int len = -1;
			while ((len = fis.read(buffer, 0, buffer.length)) > 0) {
				bab.append(buffer, 0, len);
			}
			fis.close();
			retBytes = bab.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			multiLog(String.format("failed to readAMR:%s", e.toString()));
		}
		return retBytes;
	}

	/**
	 * Creates the parent directories, then overwrites path with the bytes. Returns true only when
	 * the write and close both finish without IOException.
	 */
	public boolean saveAMR(byte[] amr, String path) {
		boolean retVal = false;
		try {
			File saveFile = new File(path);
			saveFile.getParentFile().mkdirs();
			saveFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(saveFile);
			try {
				fos.write(amr);
			} finally {
				fos.close();
			}
			retVal = true;
		} catch (IOException e) {
			e.printStackTrace();
			multiLog(String.format("failed to saveAMR:%s", e.toString()));
		}
		return retVal;
	}

	public void playLastListen() {
		playAMR(_amrPath);
	}

	private void pcm2amr(String pcmPath, String amrPath) throws IOException {
		FileInputStream in = new FileInputStream(pcmPath);
		AmrInputStream ain = new AmrInputStream(in);
		OutputStream out = null;
		try {
			File file = new File(amrPath);
			// createNewFile leaves an existing file in place, and the FileOutputStream then
			// truncates it, so an earlier recording is replaced.
			file.createNewFile();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			// AMR file header "#!AMR\n"
			out.write(0x23);
			out.write(0x21);
			out.write(0x41);
			out.write(0x4d);
			out.write(0x52);
			out.write(0x0a);
			int len = 0;
			// The encoded frames follow the header and are copied until read returns -1 at the end
			// of the stream; a read of 0 only means that the encoder has no frame ready yet.
			while ((len = ain.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			if (out != null) {
				out.close();
			}
			ain.close();
		}
	}

	private void multiLog(String string) {
		androidLog(string);
		UnityLogModel.instance().log(string);
	}

	private void androidLog(String string) {
		Log.i(TAG, string);
	}

	private void csSucceedListen(String text) {
		UnityPlayer.UnitySendMessage(_csObjectName, _csSucceedListenMethodName,
				text);
	}

	private void csFailedListen(String text) {
		UnityPlayer.UnitySendMessage(_csObjectName, _csFailedListenMethodName,
				text);
	}

	private void csSucceedPlayAMR() {
		UnityPlayer.UnitySendMessage(_csObjectName,
				_csSucceedPlayAMRMethodName, "");
	}

	private void csFailedPlayAMR() {
		UnityPlayer.UnitySendMessage(_csObjectName,
				_csFailedPlayAMRMethodName, "");
	}

	/**
	 * The integer volume is sent as its decimal text because UnitySendMessage carries only
	 * strings.
	 */
	private void csSpeakVolumeChanged(int volume) {
		UnityPlayer.UnitySendMessage(_csObjectName, "SpeakVolumeChanged",
				volume + "");
	}

	final void updateParamInternal(JSONObject jsonObj) {
	}
}

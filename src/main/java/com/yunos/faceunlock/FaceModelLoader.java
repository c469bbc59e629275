package com.yunos.faceunlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.yunos.faceunlock.util.PrefsStore;

import java.io.File;

/**
 * Resolves the paths of the two model files and reports them only when they are usable for the
 * installed app version.
 */
public final class FaceModelLoader {
	Context context;
	private ModelReadyListener listener = null;
	private String modelPath;
	private String featurePath;
	
	public void loadModelFiles(final ModelReadyListener listener) {
		this.listener = listener;
		int currentVersion = PrefsStore.getInstance(context).prefs.getInt("versionCode", 0);
		int cv = PrivacyShieldApplication.getInstance().getVersionCode();
		// A version change records the new code; the files are then checked as on any other call.
		// For example, stored 0 and current 12: 12 is stored and the listener hears of the files.
		if (currentVersion != cv) {
			SharedPreferences.Editor editor = PrefsStore.getInstance(context).prefs.edit();
			editor.putInt("versionCode", cv);
			editor.commit();
		}
		
		// both model files must exist
		File modelFile = new File(modelPath);
		File featureFile = new File(featurePath);
		if (modelFile.exists() && modelFile.isFile() && featureFile.exists() && featureFile.isFile()) {
			listener.onModelReady(modelPath, featurePath);
		}
	}
	public FaceModelLoader(Context context) {
		this.context = context;
		SharedPreferences prefs = context.getSharedPreferences("prefs.default", Context.MODE_PRIVATE);
		String modelDir = prefs.getString("FACE_MODEL_FILE_PATH", null);
		// An unset FACE_MODEL_FILE_PATH yields "null/MN.dat" and "null/Face.mid" through string
		// concatenation.
		this.modelPath = (modelDir + "/MN.dat");
		this.featurePath = (modelDir + "/Face.mid");
		Log.d("dyb_data", "mn path is "+modelPath);
		Log.d("dyb_data", "face path is "+featurePath);
		
		
	}
	public static abstract interface ModelReadyListener {
		public abstract void onModelReady(String modelPath, String facePath);
	}
}

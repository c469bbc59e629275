/*
 * Enrolls a face from the front camera. onPreviewFrame hands at most one frame at a time to a
 * worker thread, which runs FaceLockUtil.setupEnroll and keeps the highest-quality valid result in
 * bestFeature. The worker reports to uiHandler on the main thread, which shows hints and counts
 * valid frames; the fourth valid frame not broken by an error hint triggers saveFace. saveFace
 * writes the serialized feature to the face database, sets preferences and sends a sync broadcast,
 * then finishes after the unlock animation. The camera is opened in onCreate or onResume and
 * released in onPause, where the native face lock is also finalized.
 */
package com.yunos.faceunlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.ali.babasecurity.activity.PKBaseActivity;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraManager;
import com.nineoldandroids.animation.Animator;
import com.yunos.faceunlock.util.BitmapConverter;
import com.yunos.faceunlock.util.PrefsStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public final class SetupFaceLock extends PKBaseActivity implements Camera.PreviewCallback {
	private static final String PRIVACY_DIR = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "privacyknight";

	/**
	 * Front camera id from CameraManager, or -1 when none is found; it is set once, in the static
	 * block.
	 */
	static int cameraId = -1;
	private static boolean hasCamera = false;
	private ImageView cancelButton;
	
	private Preview preview;
	private Handler workerHandler;
	Camera camera;
	
	/**
	 * Volatile because onPreviewFrame writes it while FrameHandler reads it on the worker thread;
	 * it holds the frame most recently queued.
	 */
	private volatile byte[] lastFrame;
	private byte[] bestFrame;
	private boolean captureDone = false;
	/**
	 * True from queueing a frame until the worker has finished it, so at most one frame waits on
	 * the worker and later preview frames are dropped meanwhile.
	 */
	private volatile boolean frameQueued = false;
	/**
	 * True until the first queued frame has been written to temp.jpg.
	 */
	private boolean needsTempSave = true;
	private HandlerThread workerThread;
	private String savedImagePath;
	private String filesDirPath = "";
	private String faceName = "";
	private FaceFeature bestFeature;
	private FaceSetupParams setupParams = null;
	private boolean setupComplete = false;
	private FaceDataStore dataStore;
	private FaceModelLoader faceModelLoader;
 	
	/**
	 * Enrollment progress in steps of 15 per valid frame; reaching 50 (15, 30, 45, 60) takes four
	 * valid frames. Any hint other than shared_holdon resets it to 0.
	 */
	private int progress = 0;
	
	static {
	    // Runs once when the class loads. Without a front camera, hasCamera stays false, and a
	    // failure to load the native library is caught and ignored.
	    cameraId = CameraManager.findFrontCameraId();
	    if (cameraId != -1) {
	        hasCamera = true;
	    }
        try {
            System.loadLibrary("yunosfacelock_jni");
        } catch (Throwable e) {
        }
        
	}
	
	/**
	 * Handles three messages: 0 shows the hint resource in the "message" extra, 2 counts one valid
	 * frame, and 1 marks capture as done. Messages 0 and 2 are ignored once setup is complete.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler uiHandler = new Handler() {
		@Override
		public final void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (!setupComplete) {
					Bundle data = msg.getData();
					int resId = data.getInt("message");
					preview.showHint(resId);
					// Only the hold-on hint, which is sent with each valid frame, keeps the
					// progress; an error hint such as no face starts the count again.
					if (resId != R.string.shared_holdon) {
						progress = 0;
					}
				}
				break;
			case 2:
				if (!setupComplete) {
					preview.showBackground();
					progress += 15;
					// setupComplete is set before saveFace, so later queued 0 and 2 messages do
					// nothing and the face is saved only once.
					if (progress >= 50 && !setupComplete) {
						setupComplete = true;
						if ("SET_SECOND_FACE".equals(SetupFaceLock.this.action)) {
							saveFace("secondDefault");
						} else {
							saveFace("default");
						}
						StatisticsFacade.trackEvent("click_use_face");
						preview.hintText.setVisibility(View.GONE);
						// Message 1 sets captureDone, after which onPreviewFrame stops the preview
						// and shows the current frame instead of queueing it.
						this.sendEmptyMessage(1);
					}
				}
				break;
			case 1:
				captureDone = true;
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Saves bestFeature under newFaceName, keeping the current faceName when the argument is
	 * blank. With no valid frame yet it cancels instead. Both paths end in exitWithTransition.
	 */
	final void saveFace(String newFaceName) {
		if (bestFeature == null) {
			// no face captured yet
			setResult(Activity.RESULT_CANCELED);
			exitWithTransition();
		} else {
			if (!newFaceName.trim().equals("")) {
				faceName = newFaceName;
			}
			String fileName = "faceImage.jpg";
			
			if ("SET_SECOND_FACE".equals(action)) {
				fileName = "secondFaceImage.jpg";
			}
			SharedPreferences prefs;
			SharedPreferences.Editor prefEditor;
			if ("SET_SECOND_FACE".equals(action)
					|| "SET_FIRST_FACE".equals(action)) {
				StatisticsFacade.trackEvent("collect_face_succeed");
			}
			
		
			final String privacyDir = getFilesDir().getPath() + File.separatorChar + "privacyknight";
			// This path is stored in the row and as last_face_name; for the second face it ends in
			// secondFaceImage.jpg.
			savedImagePath = privacyDir + File.separatorChar + fileName;

			float[] landmarks = bestFeature.getLandmark();
			StringBuffer landmarkSb = new StringBuffer();
			// Each float is followed by a space, so {1.0, 2.5} gives "1.0 2.5 "; the features are
			// stored the same way.
			for (float landmark : landmarks) {
				landmarkSb.append(landmark + " ");
			}
			float[] features = bestFeature.getFeature();
			StringBuffer featureSb = new StringBuffer();
			for (float feature : features) {
				featureSb.append(feature + " ");
			}
			int i = 0;

			// If a row's person column matches faceName, that row is updated; otherwise a new row
			// is inserted.
			Cursor cursor = dataStore.database.query(FaceDataStore.TABLE_NAME, null, FaceDataStore.COLUMN_PERSON + " = ?", new String[] { faceName }, null, null, null);
			if (cursor.getCount() > 0) {
				i = 1;
			}
			cursor.close();
			FaceRecord record = new FaceRecord();

			String name = faceName;
			record.name = name;
			record.path = savedImagePath;
			record.landmark = landmarkSb.toString();
			record.feature = featureSb.toString();
			record.uploaded = 0; // 0 for not uploaded
			if (i == 1) {
				dataStore.database.update(FaceDataStore.TABLE_NAME, record.toContentValues(), FaceDataStore.COLUMN_PERSON + " = ?", new String[] { name });
			} else {
				dataStore.database.insert(FaceDataStore.TABLE_NAME, null, record.toContentValues());
			}

			// Mark the face data for synchronisation, in "prefs.default" where the face code reads
			PrefsStore.getInstance(dataStore.context).prefs.edit().putBoolean("needSync", true).apply();
			Intent syncIntent = new Intent("com.yunos.faceunlock.NEDD_SYNC");
			dataStore.context.sendBroadcast(syncIntent);
			
			// Make sure facelock switch in Settings is on: the key is "facelockSwitch" in
			// "prefs.default", where FaceLockUtil.isFacelockEnabled and the settings read it
			PrefsStore.saveBoolean(this, this.getString(R.string.settings_key_facelock_switch), true);
			setResult(Activity.RESULT_OK);

			prefs = this.getSharedPreferences("prefs.default",
					Context.MODE_PRIVATE);
			prefEditor = prefs.edit();
			prefEditor.putBoolean("face_show_red", false);
			// Turning face lock on also switches the fingerprint and fake-cover options off in the
			// same preferences.
			prefEditor.putBoolean("pref.fingerprint.switch", false);
			prefEditor.putBoolean("pref.fakecover.switch", false);
			prefEditor.putString("last_face_name", savedImagePath);
			prefEditor.apply();
			exitWithTransition();
		}
	}

	long startTime = System.currentTimeMillis();
	boolean focusReported = false;
	boolean faceDetected = false;
	
	/**
	 * Resets the per-attempt state, loads the model and initializes the native face lock. Then,
	 * unless capture is already done, it starts a fresh worker thread and reopens the camera that
	 * onPause released.
	 */
	public void onResume() {
		super.onResume();
		frameQueued = false;
		bestFeature = null;
		savedImagePath = null;
		
		dataStore = FaceDataStore.getInstance(this);
		faceModelLoader = new FaceModelLoader(this);
		filesDirPath = faceModelLoader.context.getFilesDir().getAbsolutePath();
		// The default name is the string resource filled with the stored face count plus one; for
		// example, 2 stored faces give the argument 3.
		faceName = dataStore.context.getString(R.string.shared_default_face_name, dataStore.getFaceCount() + 1);
		setupParams = getIntent().getParcelableExtra("param");
		if (setupParams == null) {
			setupParams = new DefaultFaceSetupParams();
		}
		if (faceName != null && !faceName.trim().equals("")) {
			FaceLockUtil.setupSetParams(setupParams);
			// loadModelFiles calls the listener synchronously, and only when both model files
			// exist, so faceLockInitialized is already decided when it is checked below.
			faceModelLoader.loadModelFiles(new FaceModelLoader.ModelReadyListener() {
				public void onModelReady(String modelPath, String facePath) {
					faceLockInitialized = FaceLockUtil.initialize(SetupFaceLock.this, 480, 640, modelPath, facePath);
				}
			});

			if (!faceLockInitialized) {
				preview.showHint(R.string.shared_initialize_error);
			}
		} else {
			Toast.makeText(this, R.string.shared_empty_input_error, Toast.LENGTH_LONG).show();
			finish();
		}
		if (!captureDone) {
			// A new thread is made on each resume because onPause quits the previous one.
			workerThread = new HandlerThread("setup");
			workerThread.start();
			workerHandler = new FrameHandler(workerThread.getLooper());
			try {
				if (openCamera()) {
					if (preview.cameraGuide != null) {
						preview.cameraGuide.setVisibility(View.GONE);
					}
				} else {
					if (preview.cameraGuide != null) {
						preview.cameraGuide.setVisibility(View.VISIBLE);
					}
				}

				// A RuntimeException from the camera calls in this block is caught and ignored.
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, info);
				
				preview.setCamera(camera, cameraId);
				preview.setCameraInfo(info);
			} catch (final RuntimeException e) {
			}
		}
	}
	
	/**
	 * Drops the frame buffers and stops the worker thread, which onPause may already have quit.
	 */
	public void onDestroy() {
		super.onDestroy();
		bestFrame = null;
		lastFrame = null;
		if (workerThread != null) {
			workerThread.quit();
			workerThread = null;
		}
		workerHandler = null;
		preview.previewCallback = null;
	}
	
	boolean cameraOpened = true;
	/**
	 * Static, so the value is shared by all instances; only the model-ready listener sets it.
	 */
	static volatile boolean faceLockInitialized = false;
	
	/*
	 * Opens the camera on a background thread and waits up to one second for it.
	 */
	private boolean openCamera() {
		// Opens nothing unless a front camera exists and none is open yet; in that case it returns
		// the current cameraOpened value, which starts as true.
		if ((cameraId != -1) && (camera == null)) {
			if (camera == null) {
				final Object openLock = new Object();
				// The caller holds openLock while starting the opener thread, and the opener must
				// take the same lock to notify. So the notify cannot happen before wait releases
				// the lock.
				synchronized (openLock) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								camera = Camera.open(cameraId);
								cameraOpened = true;
							} catch (Exception e) {
								cameraOpened = false;
							}
							synchronized (openLock) {
								openLock.notify();
							}

						}
					}).start();

					try {
						// After one second the method returns whatever cameraOpened holds, even if
						// Camera.open has not finished.
						openLock.wait(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return cameraOpened;
	}

	/**
	 * Detaches the camera from the preview and clears the preview callback before release, then
	 * quits the worker; onResume reopens the camera and starts a new worker.
	 */
	public void onPause() {
		super.onPause();
		if (camera != null) {
			preview.setCamera(null, cameraId);
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		if (workerThread != null && workerThread.isAlive()) {
			workerThread.quit();
		}
		FaceLockUtil.finalizeFaceLock();
	}
	
	/**
	 * Runs on workerThread; each message carries one preview frame queued by onPreviewFrame.
	 */
	private final class FrameHandler extends Handler {
		public FrameHandler(Looper looper) {
			super(looper);
		}

		public final void handleMessage(final Message msg) {
			if (msg.what == MSG_FRAME_READY) {
				final byte[] data = (byte[]) msg.obj;
				Camera.Size previewSize = preview.getPreviewSize();
				
				if (previewSize != null) {
					// Only the first width × height bytes go to the enroller, one byte per pixel;
					// a 640×480 preview passes 307200 bytes.
					byte[] yuv = new byte[previewSize.width * previewSize.height];
					System.arraycopy(data, 0, yuv, 0, yuv.length);
					FaceFeature face = FaceLockUtil.setupEnroll(yuv);
					if (face != null) {
						Log.d("SetupFaceLockLog", "jniret = " + face.getErrorFlag());
						long duration = System.currentTimeMillis() - startTime;
						
						// The face-seen analytics and the star display start once 30 ms have
						// passed since startTime; startTime is reset whenever the face is lost.
						if (duration >= 30) { 
							if (face.hasFace()) {
								// focusReported makes the time-to-first-face event fire once per
								// activity instance.
								if (!focusReported) {
									focusReported = true;
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("collect_face_focus_on", String.valueOf(duration));
									StatisticsFacade.trackEvent("collect_face_focus_on", map);
								}
								if (!faceDetected) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Checked again on the main thread because several of
											// these runnables can be posted before the first one
											// runs.
											if (!faceDetected) {
												faceDetected = true;
												preview.setStarsVisible(faceDetected);
											}
										}
									});
								}
							} else {
								if (faceDetected) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (faceDetected) {
												faceDetected = false;
												startTime = System
														.currentTimeMillis();
												preview.setStarsVisible(faceDetected);
											}
										}
									});
								}

							}
						}
						
						final boolean valid = face.isValid();
						if (valid) {
							// Keeps the highest-quality valid face. lastFrame is this frame's
							// buffer, since no other frame is queued until frameQueued is cleared.
							if (bestFeature == null || bestFeature.getQuality() < face.getQuality()) {
								bestFeature = face;
								bestFrame = lastFrame;
							}
							Bundle hintData = new Bundle();
							hintData.putInt("message", R.string.shared_holdon);
							Message msgToSend = new Message();
							msgToSend.what = 0;
							msgToSend.setData(hintData);
							// Each valid frame sends the hold-on hint and then a progress message,
							// so uiHandler gets them in that order.
							uiHandler.sendMessage(msgToSend);
							if (System.currentTimeMillis() - startTime >= 0) {
								uiHandler.sendEmptyMessage(2);
							}
						} else {
							int errorFlag = face.getErrorFlag();
							// Only these flags produce a hint: in errorResIds, 3 is no face, 4 is
							// bad light and 8 is bad face position. Other invalid frames leave the
							// hint and the progress unchanged.
							if (errorFlag == 3 
									|| errorFlag == 4
									|| errorFlag == 8) {
								Bundle hintData = new Bundle();
								hintData.putInt("message", FaceErrorMessages.errorResIds[errorFlag]);
								Message msgToSend = new Message();
								msgToSend.what = 0;
								msgToSend.setData(hintData);
								uiHandler.sendMessage(msgToSend);
							}
						}
					}
				}
				// Clearing this lets onPreviewFrame queue the next frame, whatever came of this one.
				frameQueued = false;
			}
		}
	}

	private static final int MSG_FRAME_READY = 3;
	String action;
	   
	/**
	 * Reads the action, which saveFace uses to choose between default and secondDefault and to
	 * name the image file. It opens the camera early to report the camera-permission analytics,
	 * and sets this activity as the preview's frame callback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		
		Intent intent = getIntent();
		this.action = intent.getAction();
		if ("SET_FIRST_FACE".equals(action)) {
		} else if ("SET_SECOND_FACE".equals(action)) {
			
		}
		// Hiding the navigation bar needs API 14, hence the version check.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		HashMap<String, String> map = new HashMap<String, String>(1);
		if (!openCamera()) {
			map.put("has_camera_permission", "false");
		} else {
			map.put("has_camera_permission", "true");
		}
		StatisticsFacade.trackEvent("start_collect_face", map);
		cancelButton = (ImageView) this.findViewById(R.id.btn_setup_cancel);
		// The cancel button is hidden, though a click on it would still finish the activity.
		cancelButton.setVisibility(View.GONE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				finish();
			}
		});
		preview = (Preview) this.findViewById(R.id.preview);
		preview.setWindowManager((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		preview.setPreviewCallback(this);
		preview.cancelUnlock.setVisibility(View.GONE);
		preview.findViewById(R.id.yunos_cettificate).setVisibility(View.VISIBLE);
		preview.faceCover.setVisibility(View.VISIBLE);
		preview.setFaceAction(this.action);
		preview.setWindow(this.getWindow());		
		preview.showBackground();
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// hasCamera comes from the static block's front camera lookup.
		if (!hasCamera) {
			preview.showHint(R.string.shared_camera_error);
		} 
	}
	
	@Override
	protected final boolean shouldCheckLock(final Intent intent) {
		return false;
	}
	

	/**
	 * Returning true consumes the volume keys, so they do not reach the default handling during
	 * enrollment; other keys go to the base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Finishes only when the unlock animation ends; a cancelled animation leaves the activity
	 * open.
	 */
	private void exitWithTransition() {
		preview.playUnlockAnimation(new Animator.AnimatorListener() {
			@Override
			public final void onAnimationRepeat(Animator animator) {}
			
			@Override
			public final void onAnimationStart(Animator animator) {}
			
			@Override
			public final void onAnimationEnd(Animator animator) {
				SetupFaceLock.this.finish();
			}
			
			@Override
			public final void onAnimationCancel(Animator animator) {}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		Log.d("SetupFaceLockLog", "onPreviewFrame");
		// Once capture is done, each frame stops the preview and is shown as a still image, and it
		// is never queued.
		if (captureDone) {
			this.camera.stopPreview();
			Camera.Size size = preview.getPreviewSize();
			Camera.Parameters p = this.camera.getParameters();
			Bitmap bmp = BitmapConverter.toBitmap(data,size,p.getPreviewFormat());
			preview.setFaceImage(bmp, true);
		}
		// Frames that arrive while the worker is busy are dropped, so enrollment runs at the
		// worker's pace.
		if ((!frameQueued) && (!captureDone)) {
			lastFrame = data;
			Message msg = new Message();
			msg.what = MSG_FRAME_READY;
			msg.obj = data;
			// Set before sending: the worker clears it when done, and may be done before
			// sendMessage returns.
			frameQueued = true;
			workerHandler.sendMessage(msg);
			// The preview format is read here, before the saver thread starts.
			final int tempFormat = needsTempSave ? this.camera.getParameters().getPreviewFormat() : 0;
			new Thread() {
				// Writes the frame as a JPEG at quality 50 to privacyknight/temp.jpg under the
				// app's files directory, making the folder if needed.
				public final void run() {
					if (needsTempSave) {
						Bitmap bitmap = BitmapConverter.toBitmap(data,preview.getPreviewSize(),tempFormat);
						String dir = getApplicationContext().getFilesDir().getPath();
						dir += (File.separatorChar + "privacyknight");
						File outDir = new File(dir);
						if(!outDir.exists())
							outDir.mkdirs();
						
						File f = new File(outDir, "temp.jpg");
						BufferedOutputStream bos = null;
						try {
							bos = new BufferedOutputStream(
									new FileOutputStream(f));
							bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
							bos.flush();
							bos.close();
							bitmap.recycle();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if (bos != null) {
								try {
									bos.close();
								} catch (IOException e) {
								}
							}
						}
						// Cleared only after the write, so frames queued later skip the save.
						needsTempSave = false;
					}
				}
			}.start();
		}
	}
}

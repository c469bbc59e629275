/*
 * Lets the user compare their stored face photo with a friend's photo, taken with the camera or
 * picked from the gallery, and shows a similarity percentage with a matching level text. onCreate
 * binds the views, wires the buttons, loads the user's own bitmap and registers the stored face
 * models with FaceLockUtil. onActivityResult then decodes the friend's bitmap and plays a
 * four-second scanning animation. Before runComparison scores the match, it first initializes the
 * engine at the friend bitmap's size, or reuses it when the size matches. resetComparison returns
 * to the picker state, shareResult sends a JPEG snapshot of the screen, and onDestroy finalizes
 * the engine.
 */
package com.ali.babasecurity.privacyknight.app.facesimilarity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.util.IntentChecker;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.BaseActivity;
import com.ali.babasecurity.privacyknight.app.activity.WebviewActivity;
import com.ali.babasecurity.privacyknight.util.UriUtils;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.yunos.faceunlock.DefaultFaceSetupParams;
import com.yunos.faceunlock.FaceDataStore;
import com.yunos.faceunlock.FaceLockUtil;
import com.yunos.faceunlock.FaceModelLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

public class FaceSimilarityActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult switches on to tell the camera result from the album
     * result.
     */
    private static final int REQUEST_CODE_CAMERA_OK = 1;
    private static final int REQUEST_CODE_ALBUM_OK = 2;

    /**
     * The camera writes the full-size photo here through EXTRA_OUTPUT, and onActivityResult
     * decodes it back from the same path; it is assigned near the end of onCreate, before any
     * click can happen.
     */
    File captureFile;
    /**
     * Returns false for every intent; what BaseActivity does with the answer is decided there.
     */
    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any of the findViewById lookups below, or they would
        // all return null.
        setContentView(R.layout.bp);

        shareView = findViewById(R.id.hp);
        faceCompareView = findViewById(R.id.hr);
        comparingView = findViewById(R.id.hz);
        initialView = findViewById(R.id.hq);
        similarityPanel = findViewById(R.id.i2);
        loadingView = findViewById(R.id.hs);
        scanView = findViewById(R.id.i5);
        hintView = findViewById(R.id.hv);
        tipView = findViewById(R.id.i_);
        pickerSection = findViewById(R.id.i3);
        compareSection = findViewById(R.id.i6);
        resultPanel = findViewById(R.id.ia);

        // The ids r7, r9 and r_ occur in the picker section, the compare section and the result
        // panel, so each lookup is made inside its own container to get that container's view.
        pickerOwnImage = pickerSection.findViewById(R.id.r7);
        pickerAddIcon = pickerSection.findViewById(R.id.r9);
        pickerPlaceholder = pickerSection.findViewById(R.id.r_);

        takePhotoButton = pickerSection.findViewById(R.id.ra);
        choosePhotoButton = pickerSection.findViewById(R.id.rb);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Without EXTRA_OUTPUT the camera would return only a small thumbnail in the
                // result intent instead of writing the file read in onActivityResult.
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
                startActivityForResult(takePhotoIntent, REQUEST_CODE_CAMERA_OK);

                StatisticsFacade.trackEvent("click_take_friend_photo");
            }
        });

        choosePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The returned intent carries a content or file Uri that getImagePath turns into a
                // file path.
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("image/*");

                startActivityForResult(pickIntent, REQUEST_CODE_ALBUM_OK);

                StatisticsFacade.trackEvent("click_choose_friend_photo_from_album");
            }
        });

        closeButton = findViewById(R.id.hy);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });

        ownPhotoView = compareSection.findViewById(R.id.r7);
        friendPhotoView = compareSection.findViewById(R.id.r9);
        friendPanel = compareSection.findViewById(R.id.r_);

        resultLeftImage = resultPanel.findViewById(R.id.r7);
        resultRightImage = resultPanel.findViewById(R.id.r9);
        resultExtraView = resultPanel.findViewById(R.id.r_);
        resultExtraView.setVisibility(View.GONE);

        // This view and the retry button both lead back to the picker state through
        // resetComparison.
        findViewById(R.id.ic).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                resetComparison();
            }
        });

        resultImageView = findViewById(R.id.i0);
        scanImageView = findViewById(R.id.i1);

        scoreText = findViewById(R.id.hu);
        levelText = findViewById(R.id.ht);

        shareButton = findViewById(R.id.i7);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                shareResult();
                StatisticsFacade.trackEvent("click_share_friend_similarity");
            }
        });

        retryButton = findViewById(R.id.i8);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                resetComparison();
                StatisticsFacade.trackEvent("click_play_friend_similarity_again");
            }
        });

        helpButton = findViewById(R.id.i4);
        helpIcon = findViewById(R.id.i9);
        helpLabel = findViewById(R.id.id);
        // One listener is shared by the help button, icon and label, so all three open the same
        // web page.
        View.OnClickListener helpClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                IntentChecker.startWebActivity(FaceSimilarityActivity.this,
                        WebviewActivity.class,
                        getResources().getString(R.string.db),
                        getResources().getString(R.string.c5));
            }
        };
        helpButton.setOnClickListener(helpClickListener);
        helpIcon.setOnClickListener(helpClickListener);
        helpLabel.setOnClickListener(helpClickListener);

        findViewById(R.id.ib);

        // Before any comparison, the score text shows a sample of 90 percent and the result panel
        // shows two fixed drawables.
        String percent = getString(R.string.ex, 90) + "%";
        scoreText.setText(getString(R.string.ly) + "  " + percent);
        resultLeftImage.setImageResource(R.drawable.mg);
        resultRightImage.setImageResource(R.drawable.mh);

        faceLockHelper = new FaceModelLoader(this);
        captureFile = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        // A photo path saved under "last_face_name" takes priority; when it is missing or empty,
        // the default file under the app's private files directory is used.
        String lastFacePhotoPath = PrefsUtils.getRawString("last_face_name");
        if (TextUtils.isEmpty(lastFacePhotoPath)) {
            faceImagePath = getFilesDir().getPath()
                    + File.separatorChar + "privacyknight"
                    + File.separatorChar + "faceImage.jpg";
        } else {
            faceImagePath = lastFacePhotoPath;
        }
        // decodeFile gives null when the file is missing or unreadable; ownBitmap then stays null,
        // and every later use checks for that before setting it on a view.
        ownBitmap = BitmapFactory.decodeFile(faceImagePath);
        if (ownBitmap != null) {
            pickerOwnImage.setImageBitmap(ownBitmap);
            ownPhotoView.setImageBitmap(ownBitmap);
        }

        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.a3);
        zoomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.a2);
        // Each animation starts the other when it ends, so zoom in and zoom out alternate without
        // end until clearAnimation is called in the delayed runnable of onActivityResult.
        zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {}

            @Override
            public final void onAnimationEnd(Animation animation) {
                scanImageView.startAnimation(zoomOutAnimation);
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {

            }
        });

        zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {}

            @Override
            public final void onAnimationEnd(Animation animation) {
                scanImageView.startAnimation(zoomInAnimation);
            }

            @Override
            public final void onAnimationRepeat(Animation animation) { }
        });

        // The stored reference faces are handed to the engine here, once per activity, before any
        // comparison can run.
        loadFaceModels();

        StatisticsFacade.trackEvent("show_similarity_compare_page");
    }

    // Saves a snapshot of the share view as a JPEG and opens the system share chooser
    private void shareResult() {
        // Returns at once, without sharing anything, when shareView is null.
        View view = shareView;
        if (view != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            // The drawing cache has to be enabled before getDrawingCache can return a bitmap of
            // the view; it is torn down again at the end of this method.
            view.setDrawingCacheEnabled(true);
            Bitmap screenshot = view.getDrawingCache();
            new DateFormat();
            // The name comes from the current time with a 12-hour "hh" field and no AM/PM marker,
            // so two shares twelve hours apart get the same name, and the existing file is then
            // deleted and recreated.
            String fileName = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance()) + "_share.jpg";
            ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
            // The snapshot is compressed to JPEG at quality 50 in memory first, and only then
            // written to disk.
            screenshot.compress(Bitmap.CompressFormat.JPEG, 50, jpegStream);
            // getExternalFilesDir returns null when external storage is unavailable; the file
            // write and the chooser are then skipped, but the stream is still closed and the cache
            // still released.
            File shareDir = getExternalFilesDir(Environment.DIRECTORY_DCIM);
            if (shareDir != null) {
                if (!shareDir.exists()) {
                    shareDir.mkdirs();
                }
                String sharePath = shareDir.getAbsolutePath() + File.separatorChar + fileName;
                File shareFile = new File(sharePath);
                try {
                    if (shareFile.exists()) {
                        shareFile.delete();
                        shareFile.createNewFile();
                    }
                    FileOutputStream fileStream = new FileOutputStream(shareFile);
                    fileStream.write(jpegStream.toByteArray());
                    fileStream.flush();
                    fileStream.close();
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
                    // The chooser is started with a new-task flag attached to the share intent.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(shareIntent, ""));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                jpegStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            view.destroyDrawingCache();
        }
        HashMap<String, String> shareScoreParams = new HashMap<>(1);
        shareScoreParams.put("similar_score", "" + similarityScore);
    }

    private void loadFaceModels() {
        FaceDataStore faceDataStore = FaceDataStore.getInstance(this);
        // Reads every stored face row into two parallel arrays indexed by row order, with the
        // person column in one and the feature column in the other.
        Cursor cursor = faceDataStore.queryFaces();
        String[] leftModelData = new String[cursor.getCount()];
        String[] rightModelData = new String[cursor.getCount()];
        int index = 0;
        while (cursor.moveToNext()) {
            leftModelData[index] =
                    cursor.getString(cursor.getColumnIndex(FaceDataStore.COLUMN_PERSON));
            rightModelData[index] =
                    cursor.getString(cursor.getColumnIndex(FaceDataStore.COLUMN_FEATURE));
            index++;
        }
        // The feature array is passed first and the person array second, together with the row
        // count; the cursor is closed only after the engine has received the data.
        FaceLockUtil.unlockSetFaceModel(rightModelData, leftModelData, cursor.getCount());
        cursor.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored completely, and the screen keeps its current
        // state.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAMERA_OK:
                    // The photo is read from captureFile, the path the camera was told to write
                    // to.
                    friendBitmap = BitmapUtils.decodeSampledBitmap(captureFile.getPath(), 4);
                    break;
                case REQUEST_CODE_ALBUM_OK:
                    try {
                        // Any failure while resolving or decoding the picked image is printed, and
                        // the method returns before the views change or a comparison starts.
                        String imagePath = getImagePath(getApplicationContext(), data);
                        friendBitmap = BitmapUtils.decodeSampledBitmap(imagePath, 4);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    break;
                default:
                    // For an unknown request code, friendBitmap keeps whatever value it had
                    // before, and the flow below still runs with it.
                    break;
            }

            // First phase: the comparing views are shown while the own photo pulses through the
            // zoom loop.
            faceCompareView.setVisibility(View.VISIBLE);
            comparingView.setVisibility(View.VISIBLE);
            initialView.setVisibility(View.GONE);
            similarityPanel.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            scanView.setVisibility(View.GONE);
            pickerPlaceholder.setVisibility(View.GONE);
            friendPanel.setVisibility(View.GONE);

            if (ownBitmap != null) {
                scanImageView.setImageBitmap(ownBitmap);
            }
            if (friendBitmap != null) {
                resultImageView.setImageBitmap(friendBitmap);
            }
            scanImageView.startAnimation(zoomInAnimation);
            // After 4000 ms the loop is stopped and the screen switches to the loading and scan
            // views, with both photos in the compare section. This timer runs independently of
            // when the engine finishes its comparison.
            scanImageView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    scanImageView.clearAnimation();
                    faceCompareView.setVisibility(View.GONE);
                    comparingView.setVisibility(View.GONE);
                    initialView.setVisibility(View.GONE);
                    similarityPanel.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    scanView.setVisibility(View.VISIBLE);
                    pickerPlaceholder.setVisibility(View.GONE);
                    friendPanel.setVisibility(View.GONE);
                    if (ownBitmap != null) {
                        ownPhotoView.setImageBitmap(ownBitmap);
                    }
                    friendPhotoView.setImageBitmap(friendBitmap);
                }
            }, 4000);

            // The engine is initialized with the width and height of the friend bitmap present at
            // that moment. Later results of the same size skip straight to the comparison while
            // faceLockReady is true; a friend bitmap of another size initializes it again. Any
            // exception during initialization is printed, and no comparison runs for that result.
            if (!faceLockReady || friendBitmap != null && (friendBitmap.getWidth() != engineWidth
                    || friendBitmap.getHeight() != engineHeight)) {
                faceLockHelper.loadModelFiles(new FaceModelLoader.ModelReadyListener() {
                    @Override
                    public final void onModelReady(String faceDetectionModelPath, String faceVerificationModelPath) {
                        try {
                            // An engine that is already running is finalized before it is
                            // initialized again at the new size. For example, 1000x750 initializes
                            // the engine, a later 1000x750 photo reuses it, and a later 800x600
                            // photo finalizes and reinitializes it.
                            if (faceLockReady) {
                                FaceLockUtil.finalizeFaceLock();
                            }
                            engineWidth = friendBitmap.getWidth();
                            engineHeight = friendBitmap.getHeight();
                            faceLockReady = FaceLockUtil.initialize(FaceSimilarityActivity.this,
                                    engineWidth, engineHeight,
                                    faceDetectionModelPath, faceVerificationModelPath);
                            // The order matters: initialize first, then the setup parameters, and
                            // only then the comparison that uses them.
                            FaceLockUtil.setupSetParams(new DefaultFaceSetupParams());
                            runComparison();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // The engine already matches this bitmap's size, so the comparison runs at once on
                // the UI thread.
                runComparison();
            }
        }
    }

    // Resolves a file path for an image picked from the gallery or a documents provider
    private static String getImagePath(Context context, Intent intent) {
        // A file scheme Uri resolves straight to its absolute path; below API 19 the method
        // returns at once, with null for any other scheme.
        Uri uri = intent.getData();
        String imagePath = null;
        if (uri != null) {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                imagePath = new File(uri.getPath()).getAbsolutePath();
            }
        }
        if (imagePath != null || Build.VERSION.SDK_INT < 19) {
            return imagePath;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // The document id is split at the colon. For example, "primary:Pictures/a.jpg"
                // becomes the external storage directory plus "/Pictures/a.jpg", and any other
                // volume falls through to return null.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // The downloads document id is parsed as a long; a non-numeric id throws
                // NumberFormatException, which onActivityResult catches.
                String documentId = DocumentsContract.getDocumentId(uri);
                return UriUtils.getDataColumn(context,
                        ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                Long.valueOf(documentId)), null, null);
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // For an id like "image:42", the images table is queried with _id = 42. A type
                // other than image, video or audio leaves contentUri null for the query.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return UriUtils.getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // For this authority the last path segment is returned as the path; any other content
            // Uri is resolved through its data column.
            return "com.google.android.apps.photos.content".equals(uri.getAuthority())
                    ? uri.getLastPathSegment() : UriUtils.getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Restores the picker layout, hides the hint and tip, and zeroes the score. friendBitmap and
     * the engine state are kept, so a next photo of the same size skips reinitialization.
     */
    final void resetComparison() {
        faceCompareView.setVisibility(View.GONE);
        comparingView.setVisibility(View.GONE);
        initialView.setVisibility(View.VISIBLE);
        similarityPanel.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        scanView.setVisibility(View.GONE);
        pickerPlaceholder.setVisibility(View.VISIBLE);
        friendPanel.setVisibility(View.GONE);
        pickerAddIcon.setImageResource(R.drawable.m5);
        hintView.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
        similarityScore = 0;
    }

    /**
     * Does nothing when no friend bitmap was decoded.
     */
    final void runComparison() {
        if (friendBitmap != null) {
            // The friend bitmap is converted to grayscale bytes and set as the engine's current
            // image before face detection.
            byte[] data = BitmapUtils.toGrayscaleBytes(friendBitmap);
            FaceLockUtil.setFaceImage(data);
            // The score is updated only when a face is found. Otherwise the text shows the
            // previous value: 0 after a reset, or the result of an earlier comparison.
            if (FaceLockUtil.detectFace().hasFace()) {
                float similarity = FaceLockUtil.unlockCompareFace().getScore();
                // The engine score is turned into a whole percentage. For example, 0.734 × 100 =
                // 73.4, which rounds to 73.
                similarityScore = Math.round(similarity * 100);
            }

            String percent = getString(R.string.ex, similarityScore) + "%";
            scoreText.setText(getString(R.string.ly) + "  " + percent);
            int scoreLevel = similarityScore;

            // Picks the level text by decade of the score: 0–9, then 10–29 as a single wider band,
            // then one band per ten up to 90–99. Exactly 100 has its own text, and anything
            // outside 0–100 gets the last one. For example, 73 selects the 70–79 text.
            levelText.setText(getString(
                    scoreLevel >= 0 && scoreLevel < 10 ? R.string.ln :
                    scoreLevel >= 10 && scoreLevel < 30 ? R.string.lo :
                    scoreLevel >= 30 && scoreLevel < 40 ? R.string.lq :
                    scoreLevel >= 40 && scoreLevel < 50 ? R.string.lr :
                    scoreLevel >= 50 && scoreLevel < 60 ? R.string.ls :
                    scoreLevel >= 60 && scoreLevel < 70 ? R.string.lt :
                    scoreLevel >= 70 && scoreLevel < 80 ? R.string.lu :
                    scoreLevel >= 80 && scoreLevel < 90 ? R.string.lv :
                    scoreLevel >= 90 && scoreLevel < 100 ? R.string.lp :
                    scoreLevel == 100 ? R.string.lx :
                    R.string.lw));

            HashMap<String, String> faceScoreLevelSpan = new HashMap<>(1);
            faceScoreLevelSpan.put("similar_score", "" + similarityScore);

            StatisticsFacade.trackEvent("show_similarity_result");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the face engine set up in onActivityResult when the activity goes away.
        FaceLockUtil.finalizeFaceLock();
    }

    /**
     * ownBitmap is decoded once in onCreate; friendBitmap is replaced by each successful camera or
     * album result.
     */
    Bitmap ownBitmap;
    Bitmap friendBitmap;
    /**
     * faceLockReady and the engine size record what the engine was last initialized with, so
     * onActivityResult can tell whether the next friend bitmap can reuse it.
     */
    boolean faceLockReady = false;
    int engineWidth;
    int engineHeight;
    /**
     * Last computed percentage, reset to 0 by resetComparison and shown by runComparison.
     */
    int similarityScore = 0;

    private String faceImagePath;
    private FaceModelLoader faceLockHelper;

    View shareView;
    View faceCompareView;
    View comparingView;
    View initialView;
    View similarityPanel;
    View loadingView;
    View scanView;
    private View hintView;
    private View tipView;
    private View pickerSection;
    private View compareSection;
    View pickerPlaceholder;

    ImageView scanImageView;
    ImageView friendPhotoView;
    View friendPanel;

    ImageView ownPhotoView;

    private TextView scoreText;
    private TextView levelText;
    private View retryButton;
    private View helpButton;
    private View helpIcon;
    private View helpLabel;

    private ImageView pickerOwnImage;
    private ImageView pickerAddIcon;

    private View takePhotoButton;
    private View choosePhotoButton;

    private View closeButton;
    private View resultPanel;
    private ImageView resultLeftImage;
    private ImageView resultRightImage;
    private View resultExtraView;

    private View shareButton;
    private ImageView resultImageView;
    Animation zoomInAnimation;
    Animation zoomOutAnimation;
}

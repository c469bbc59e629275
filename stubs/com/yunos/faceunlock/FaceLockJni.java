package com.yunos.faceunlock;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for YunOS's face algorithm (the native yunosfacelock_jni library behind FaceLockUtil).
 * It computes from the luminance it is given: the feature is the frame cut into BANDS equal runs of
 * rows (so it does not depend on the width or scale of the image), each run's mean luminance,
 * normalised to zero mean and unit spread. A frame whose bands hardly differ holds no face; the
 * score of two features is their correlation (0..1). Without initialize (the model files) every
 * call answers error 5 (fatal). Loaded face models are kept across initialize and finalizeFaceLock.
 */
public final class FaceLockJni {
    static final int BANDS = 32;
    /** Spread of the band means below which a frame counts as flat (no face). */
    static final float MIN_SPREAD = 6f;
    static final float THRESHOLD = 0.9f;

    private static boolean initialized;
    private static float minSpread = MIN_SPREAD;
    private static final List<float[]> models = new ArrayList<float[]>();
    private static final List<String> names = new ArrayList<String>();
    private static byte[] face;
    private static float[] lastFeature;

    private FaceLockJni() {
    }

    public static synchronized boolean initialize(Context context, int width, int height, String modelPath, String featurePath) {
        initialized = modelPath != null && featurePath != null && new java.io.File(modelPath).isFile()
                && new java.io.File(featurePath).isFile();
        return initialized;
    }

    public static synchronized void finalizeFaceLock() {
        initialized = false;
        face = null;
        lastFeature = null;
    }

    public static synchronized void reset() {
        face = null;
        lastFeature = null;
    }

    public static synchronized void setupSetParams(FaceSetupParams params) {
        if (params != null && params.minSpread > 0) {
            minSpread = params.minSpread;
        }
    }

    public static synchronized FaceFeature setupEnroll(byte[] luma) {
        if (!initialized) {
            return new FaceFeature(5, 0f, new float[] {0f, 0f, 0f}, new float[BANDS]);
        }
        return analyse(luma);
    }

    /** features: space-separated floats as SetupFaceLock stores them; n: how many to take. */
    public static synchronized void unlockSetFaceModel(String[] features, String[] personNames, int n) {
        models.clear();
        names.clear();
        for (int i = 0; i < n && features != null && i < features.length; i++) {
            if (features[i] == null) {
                continue;
            }
            String[] parts = features[i].trim().split("\\s+");
            float[] f = new float[parts.length];
            try {
                for (int j = 0; j < parts.length; j++) {
                    f[j] = Float.parseFloat(parts[j]);
                }
            } catch (NumberFormatException e) {
                continue;
            }
            models.add(f);
            names.add(personNames != null && i < personNames.length ? personNames[i] : null);
        }
    }

    public static synchronized void setFace(byte[] luma) {
        face = luma;
    }

    public static synchronized FaceDetectResult detectFace() {
        if (!initialized || face == null) {
            return new FaceDetectResult(false, false, 0f);
        }
        FaceFeature f = analyse(face);
        float[] previous = lastFeature;
        lastFeature = f.hasFace() ? f.feature : null;
        boolean live = false;
        if (f.hasFace() && previous != null && previous.length == f.feature.length) {
            float diff = 0;
            for (int i = 0; i < previous.length; i++) {
                diff += Math.abs(previous[i] - f.feature[i]);
            }
            live = diff / previous.length > 0.05f;
        }
        return new FaceDetectResult(f.hasFace(), live, f.landmark[1]);
    }

    public static synchronized FaceCompareResult unlockCompareFace() {
        if (!initialized) {
            return new FaceCompareResult(0f, 5, null);
        }
        if (face == null || models.isEmpty()) {
            return new FaceCompareResult(0f, 3, null);
        }
        FaceFeature f = analyse(face);
        if (!f.hasFace()) {
            return new FaceCompareResult(0f, 3, null);
        }
        float best = 0f;
        String bestName = null;
        for (int i = 0; i < models.size(); i++) {
            float s = correlation(models.get(i), f.feature);
            if (s > best) {
                best = s;
                bestName = names.get(i);
            }
        }
        return new FaceCompareResult(best, 1, bestName);
    }

    public static float getCompareThreshold() {
        return THRESHOLD;
    }

    static FaceFeature analyse(byte[] luma) {
        float[] bands = new float[BANDS];
        int n = luma == null ? 0 : luma.length;
        if (n < BANDS) {
            return new FaceFeature(3, 0f, new float[] {0f, 0f, 0f}, bands);
        }
        double total = 0;
        for (int b = 0; b < BANDS; b++) {
            int from = (int) ((long) n * b / BANDS);
            int to = (int) ((long) n * (b + 1) / BANDS);
            long sum = 0;
            for (int i = from; i < to; i++) {
                sum += luma[i] & 0xff;
            }
            bands[b] = (float) sum / (to - from);
            total += sum;
        }
        float mean = (float) (total / n);
        float bandMean = 0;
        for (float v : bands) {
            bandMean += v;
        }
        bandMean /= BANDS;
        float var = 0;
        for (float v : bands) {
            var += (v - bandMean) * (v - bandMean);
        }
        float spread = (float) Math.sqrt(var / BANDS);
        float[] feature = new float[BANDS];
        float centre = 0, weight = 0;
        for (int b = 0; b < BANDS; b++) {
            feature[b] = spread > 0 ? (bands[b] - bandMean) / spread : 0f;
            centre += Math.abs(feature[b]) * b;
            weight += Math.abs(feature[b]);
        }
        centre = weight > 0 ? centre / weight / (BANDS - 1) : 0.5f;
        float[] landmark = {centre, mean, spread};
        int flag;
        if (spread < minSpread) {
            flag = 3;
        } else if (mean < 40f || mean > 215f) {
            flag = 4;
        } else if (centre < 0.2f || centre > 0.8f) {
            flag = 8;
        } else {
            flag = 1;
        }
        return new FaceFeature(flag, Math.min(1f, spread / 128f), landmark, feature);
    }

    static float correlation(float[] a, float[] b) {
        if (a.length != b.length) {
            return 0f;
        }
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        if (na == 0 || nb == 0) {
            return 0f;
        }
        return (float) Math.max(0, dot / Math.sqrt(na * nb));
    }
}

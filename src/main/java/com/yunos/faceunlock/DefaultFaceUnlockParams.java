/*
 * Unlock settings: 10-second UI timeout, 5-second deny timeout, unlock type 0.
 */
package com.yunos.faceunlock;

import android.content.Context;

public class DefaultFaceUnlockParams extends FaceUnlockParams {
    public DefaultFaceUnlockParams(Context context) {
        uiTimeout = 10;
        denyTimeout = 5;
        unlockType = 0;
    }
}

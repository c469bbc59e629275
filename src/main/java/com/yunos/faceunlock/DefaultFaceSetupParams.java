/*
 * Enrolment settings whose minSpread defaults to 6.
 */
package com.yunos.faceunlock;

public class DefaultFaceSetupParams extends FaceSetupParams {
    public DefaultFaceSetupParams() {
        minSpread = 6f;
    }
}

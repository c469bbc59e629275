/*
 * Holds two parallel tables indexed by the same error code, a debug label and a string resource
 * for each code from 0 to 11. The setup screen indexes errorResIds with a frame's error flag to
 * pick its hint.
 */
package com.yunos.faceunlock;

import com.ali.babasecurity.privacyknight.R;

public final class FaceErrorMessages {
	public static final String[] errorMessages = { "No result", "OK", "CONTINUE", "NO FACE", "BAD LIGHT CONDITION",
		"FATAL ERROR", "IO ERROR", "BLURRED FACE", "BAD FACE POSITION", "UNLOCK TIMEOUT", "NETWORK ERROR",
		"FACELOCK DISABLED" };
	
	public static final int[] errorResIds = { R.string.shared_no_result, R.string.shared_ok, R.string.shared_continue,
		R.string.shared_no_face, R.string.shared_bad_light_condition, R.string.shared_internal_error,
		R.string.shared_storage_error, R.string.shared_blurred_face, R.string.shared_bad_face_position,
		R.string.shared_timeout, R.string.shared_network_error, R.string.shared_facelock_disabled_error };
}

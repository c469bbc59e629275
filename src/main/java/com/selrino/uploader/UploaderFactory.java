/*
 * Lazily creates one shared UploaderManager, using double-checked locking on a volatile field. The
 * instance is made by reflection from the class name given in the string.
 */
package com.selrino.uploader;

import android.util.Log;

public class UploaderFactory {
    private volatile static UploaderManager instance;

    public static UploaderManager getInstance(){
        if (instance != null) {
            return instance;
        }
        synchronized (UploaderFactory.class) {
            if (instance != null) {
                return instance;
            }
            try {
                // If loading or creating the class fails, or it is not an UploaderManager, the
                // error is logged and null is returned. The field stays null, so a later call
                // tries again.
                instance = (UploaderManager) Class.forName("com.d.b.a").newInstance();
            } catch (Exception e) {
                Log.e("arup.UploaderCreator", "get IUploaderManager instance error", e);
            }
        }
        return instance;
    }
}

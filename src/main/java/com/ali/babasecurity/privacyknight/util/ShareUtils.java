/*
 * Builds an ACTION_SEND intent, either for plain text or for one image stream, and opens it
 * through a titled chooser. Both paths go through start.
 */
package com.ali.babasecurity.privacyknight.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands text or one image to the system share chooser.
 */
public final class ShareUtils {
    private ShareUtils() {
    }

    public static void share(Context context, String subject, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, Intent.createChooser(intent, title));
    }

    public static void shareImage(Activity activity, String title, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        start(activity, Intent.createChooser(intent, title));
    }

    /**
     * A context that is not an Activity has no task to start in, so the chooser needs
     * FLAG_ACTIVITY_NEW_TASK or startActivity throws.
     */
    private static void start(Context context, Intent chooser) {
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // When no app can handle the intent, the share does nothing and the caller is not told.
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // no app takes the share
        }
    }
}

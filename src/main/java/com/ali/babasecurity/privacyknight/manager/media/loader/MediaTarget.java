/*
 * Media source as seen by the loaders: a path used as key, plus a stream, a readable file path and
 * cleanup.
 */
package com.ali.babasecurity.privacyknight.manager.media.loader;

import java.io.InputStream;

public interface MediaTarget {

    String getPath();

    InputStream openStream();

    String getFilePath();

    void cleanup();
}

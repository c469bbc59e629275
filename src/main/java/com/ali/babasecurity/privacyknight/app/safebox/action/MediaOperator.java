/*
 * Contract for starting media reads by mode, either across all items or for one path, with results
 * reported through a MediaHandler.
 */
package com.ali.babasecurity.privacyknight.app.safebox.action;

import com.ali.babasecurity.privacyknight.manager.media.MediaHandler;

public interface MediaOperator {

    void runOperation(int type, MediaHandler handler);

    void runPathOperation(int type, String path, MediaHandler handler);
}

/*
 * Receives pushed data, decodes it as UTF-8, and hands the text, user id and service id to the
 * imported log command parser. The other callbacks are empty and ignore their arguments.
 */
package com.ali.babasecurity.privacyknight.app.push;

import android.annotation.TargetApi;

import com.taobao.accs.base.TaoBaseService;
import com.taobao.tao.log.TLogCommandParser;

import java.io.UnsupportedEncodingException;

@TargetApi(14)
public class AccsTlogService extends TaoBaseService {
    @Override
    public final void a(String serviceId, String dataId, int errorCode) {
    }

    @Override
    public final void a(String serviceId, String userId, String dataId, byte[] data) {
        // Null data is dropped without dispatching anything.
        if (data != null) {
            String content = null;
            try {
                // Java guarantees UTF-8 support and charset names are case-insensitive, so this
                // decode does not throw and content is non-null when dispatched.
                content = new String(data, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
            TLogCommandParser.dispatchCommand(content, userId, serviceId);
        }
    }

    @Override
    public final void a(String serviceId, int errorCode) {
    }

    @Override
    public final void a(String serviceId, String dataId, int errorCode, byte[] response) {
    }

    @Override
    public final void b(String serviceId, int errorCode) {
    }
}

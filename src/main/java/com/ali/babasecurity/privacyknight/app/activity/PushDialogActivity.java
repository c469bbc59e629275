/*
 * Shows a pushed message as a dialog-style screen. It reads the nearest message id from
 * preferences, queries the push table for that row, and when exactly one row comes back it loads
 * the row's image and makes it clickable. On destroy, the same row is marked published and the
 * stored id is reset to an empty string. The close view just finishes the activity.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.PushTable;
import com.ali.babasecurity.privacyknight.app.push.PushMessageEntity;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.IntentChecker;

public class PushDialogActivity extends BaseActivity {

    /**
     * Read in onCreate and reused in onDestroy, so the published flag lands on the same row that
     * was queried.
     */
    private String messageId;

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dp);

        findViewById(R.id.t7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ImageView image = (ImageView) findViewById(R.id.t6);
        findViewById(R.id.t5);
        // AsyncQueryHandler runs the query on a worker thread and delivers onQueryComplete on the
        // thread that created it, here the main thread, so the callback can touch views directly.
        AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, final Cursor c) {
                // A cursor with zero rows or with several rows shows nothing. Columns are looked
                // up by name, so the order of the projection does not matter.
                if (c != null && c.getCount() == 1) {
                    int iTitle = c.getColumnIndex("push_title");
                    int iTicker = c.getColumnIndex("push_ticker");
                    int iText = c.getColumnIndex("push_text");
                    int iURL = c.getColumnIndex("push_url");
                    int iPushCategory = c.getColumnIndex("push_category");
                    int iImageUrl = c.getColumnIndex("push_image2");
                    int iJumpType = c.getColumnIndex("push_jump");
                    // Moves from before the first row onto the single row.
                    if (c.moveToNext()) {
                        final PushMessageEntity message = new PushMessageEntity();
                        message.title = c.getString(iTitle);
                        message.ticker = c.getString(iTicker);
                        message.text = c.getString(iText);
                        message.url = c.getString(iURL);
                        message.category = c.getInt(iPushCategory);
                        message.image2 = c.getString(iImageUrl);
                        message.jump = c.getInt(iJumpType);
                        Glide.with(PushDialogActivity.this).load(message.image2).into(image);
                        // jump 0 opens the url in WebviewActivity with the title, jump 1 hands the
                        // url to whatever handles ACTION_VIEW, and any other value opens nothing.
                        // The click is logged in every case.
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (message.jump == 0) {
                                    IntentChecker.startWebActivity(PushDialogActivity.this,
                                            WebviewActivity.class, message.url, message.title);
                                } else if (message.jump == 1) {
                                    Uri uri = Uri.parse(message.url);
                                    Intent jumpToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(jumpToMarket);
                                }
                                StatisticsFacade.trackEvent("click_notification_dialog");
                            }
                        });
                        StatisticsFacade.trackEvent("show_notification_dialog");
                    }
                }
                // Closed on every path, including the empty and multi-row cases.
                if (c != null) {
                    c.close();
                }
            }
        };
        messageId = PrefsUtils.getRawString("pref.nearest_message_id");
        asyncQueryHandler.startQuery(0, null, PushTable.getContentUri(), new String[]{
                "push_message_id", //0
                "push_title", // 1
                "push_ticker", //2
                "push_jump", //3
                "push_text", //4
                "push_url", //5
                "push_category", //6
                "push_image2" // 7
        }, "push_message_id = ?", new String[]{String.valueOf(messageId)}, null);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs even when the query found no row; the update then changes no rows.
        ContentValues cv = new ContentValues(1);
        cv.put("push_has_published", 1);
        getContentResolver().update(PushTable.getContentUri(), cv, "push_message_id = ?",
                new String[]{String.valueOf(messageId)});
        PrefsUtils.putString("pref.nearest_message_id", "").apply();
    }
}

/*
 * Downloads one inclusive byte range of a URL with a Range request and writes it at the same
 * offset in a shared file, so several instances can fill one file in parallel. Another thread
 * polls downloadedBytes and finished to report progress. finished is set only when the loop ends
 * without an IOException.
 */
package com.ali.babasecurity.privacyknight.upgrade;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

public final class DownloadThread extends Thread {
    boolean finished = false;
    int downloadedBytes = 0;
    private URL url;
    private File file;
    private int currentPos;
    private int startPos;
    private int endPos;

    public DownloadThread(URL url, File file, int startPos, int endPos) {
        super();
        this.url = url;
        this.file = file;
        this.startPos = startPos;
        this.currentPos = startPos;
        this.endPos = endPos;
    }

    @Override
    public final void run() {
        int read = 0;
        BufferedInputStream input = null;
        RandomAccessFile output = null;
        byte[] buffer = new byte[1024];
        try {
            URLConnection connection = this.url.openConnection();
            connection.setAllowUserInteraction(true);
            connection.setRequestProperty("Range", "bytes=" + this.startPos + "-" + this.endPos);
            output = new RandomAccessFile(this.file, "rw");
            // Seeking to startPos places this block at its own offset; rw mode creates the file if
            // it is missing and does not truncate it.
            output.seek(this.startPos);
            input = new BufferedInputStream(connection.getInputStream());

            while(this.currentPos <= this.endPos) {
                read = input.read(buffer, 0, 1024);
                if(read == -1) {
                    break;
                }

                output.write(buffer, 0, read);
                this.currentPos += read;
                // With startPos 0, endPos 999 and a first read of 1024 bytes, currentPos becomes
                // 1024 and the count grows by 1024 - 25 + 1 = 1000, which is the size of bytes 0
                // to 999.
                if(this.currentPos > this.endPos) {
                    // only count the bytes that belong to this block
                    this.downloadedBytes += read - (this.currentPos - this.endPos) + 1;
                } else {
                    this.downloadedBytes += read;
                }
            }

            this.finished = true;
        } catch (IOException e) {
            Log.d(this.getName() + " Error:", e.getMessage());
        } finally {
            if(input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if(output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

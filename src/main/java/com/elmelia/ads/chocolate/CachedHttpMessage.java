/*
 * Serves an HTTP GET response from a file in the app's files directory when that file exists, and
 * otherwise fetches the response and writes it there. On a cache hit the stored text is returned
 * at once while a new thread fetches the URL again and rewrites the file only if the response
 * changed, so the next call sees the newer copy. On a miss the fetch and the write both happen on
 * the calling thread.
 */
package com.elmelia.ads.chocolate;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;

class CachedHttpMessage extends HttpMessage {
    private String cacheFileName;
    private Context context;

    CachedHttpMessage(Context context, String cacheFileName, String urlStr)
            throws MalformedURLException {
        super(urlStr);
        this.cacheFileName = cacheFileName;
        this.context = context;
    }

    @Override
    public String get() throws IOException {
        //check if it exists
        final File file = new File(context.getFilesDir().getAbsolutePath() + "/" + cacheFileName);
        final StringBuilder sb = new StringBuilder(12000);
        // Cache hit: the whole file is read into sb, then a refresh is started before the cached
        // text is returned.
        if (file.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(file));
            char[] chars = new char[8192];
            int read;
            while ((read = br.read(chars)) != -1) {
                // Read as it was written, line breaks included, so it equals the same response.
                sb.append(chars, 0, read);
            }
            br.close();
            // refresh the cache in the background while the cached copy is returned
            new Thread() {
                @Override
                public void run() {
                    try {
                        // sb is no longer modified once the read loop ends, so the thread compares
                        // the fresh response against exactly the text that was returned to the
                        // caller.
                        saveToCache(file, sb.toString());
                    } catch (Exception e) {
                        ChocolateLogger.e("CachedHttpMessage", "getString() failed: ", e);
                    }
                }
            }.start();
            ChocolateLogger.d("CachedHttpMessage", "returning cached response: " + sb.length());
            return sb.toString();
        } else {
            ChocolateLogger.d("CachedHttpMessage", "fetching remote data");
            // A null cachedRes always forces the write, because the equality check below needs a
            // non-null cached copy.
            return saveToCache(file, null);
        }
    }

    private String saveToCache(File file, String cachedRes) throws IOException {
        String message = super.get();
        // An unchanged response skips the rewrite and returns the cached text.
        if (cachedRes != null && message != null && cachedRes.equals(message)) {
            ChocolateLogger.d("CachedHttpMessage", "no need to save response again (same as " +
                    "cache): " + cachedRes.length());
            return cachedRes;
        }
        // FileWriter truncates the file before writing, so the file holds only the newest
        // response.
        FileWriter writer = new FileWriter(file);
        writer.write(message);
        writer.flush();
        writer.close();
        ChocolateLogger.d("CachedHttpMessage", "saved response into cache: " +
                (message != null ? message.length() : 0));
        return message;
    }
}

/*
 * Downloads resources into the cache on a fixed pool of three threads and merges concurrent
 * requests for the same url. enqueue appends each request to that url's list in pendingByUrl under
 * lock, and only the request that creates the list is submitted to the executor. The running task
 * reads from the app's assets or over HTTP, passes the stream to ResourceCache.saveStream, then
 * removes the list and gives each other waiter a report-only saveStream call. enqueue does nothing
 * until setCache has created the executor.
 */
package app.grapple;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class DownloadTask implements Runnable {

    private static final Object lock = new Object();
    private static final int THREAD_COUNT = 3;
    private static final int RETRY_DELAY_MS = 1000;
    private static final int DEFAULT_RETRIES = 4;

    private static ThreadPoolExecutor executor;
    private static ResourceCache cache;
    private static int retries = DEFAULT_RETRIES;
    /**
     * Maps a url to the tasks waiting on it, and the first of them is the one submitted. A present
     * key means a task for that url is queued or running.
     */
    private static final HashMap pendingByUrl = new HashMap();

    private String url;
    private File target;
    /**
     * Threshold: the target file counts as valid only if its lastModified is at least this.
     */
    private long lastModified;
    private String id;
    private String callbackKey;


    private DownloadTask(String url, File targetFile, long lastModified, String id, String onComplete) {
        this.url = url;
        this.target = targetFile;
        this.lastModified = lastModified;
        this.id = id;
        this.callbackKey = onComplete;
    }

    private static void setPoolSize(int max) {
        executor.setMaximumPoolSize(max);
    }

    public static void setCache(ResourceCache c) {
        // The pool is created once, and later calls only replace the cache.
        if (null == executor) {
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_COUNT);
        }

        cache = c;
    }

    public static void enqueue(String url, File targetFile, long lastModified, String id, String onComplete) {
        DownloadTask task;
        boolean pending = false;

        if (null != executor) {
            task = new DownloadTask(url, targetFile, lastModified, id, onComplete);

            synchronized (lock) {
                LinkedList<DownloadTask> list;
                // Lookup and insert share one lock, so two callers for the same url cannot both
                // start a task.
                pending = pendingByUrl.containsKey(url);

                if (pending) {
                    list = (LinkedList) pendingByUrl.get(url);
                } else {
                    list = new LinkedList<DownloadTask>();
                    pendingByUrl.put(url, list);
                }

                list.addLast(task);
            }

            if (!pending) {
                executor.execute(task);
            }
        }
    }

    public static boolean isReady() {
        return null != executor && null != cache;
    }

    private static void reset() {
        executor = null;
        cache = null;
        synchronized (lock) {
            pendingByUrl.clear();
        }
    }

    private static void setRetries(int r) {
        retries = r;
    }

    private void downloadWithRetries() {
        int attempts = 0;
        boolean done = false;
        InputStream in = null;
        HttpURLConnection huc = null;

        // With the default of 4, a url that keeps failing gets four attempts, each followed by a
        // one-second sleep.
        while (!done && attempts < retries) {
            try {
                boolean success;
                DownloadTask downloader;
                // Checked on every attempt, since the file may already meet this task's threshold.
                boolean doDownload = !target.exists() || target.lastModified() < lastModified;

                if (doDownload) {
                    // Urls starting with "res/" are read from the app's assets, as in fetchAndCache.
                    long expiration = 0;
                    if (url.startsWith(ResourceCache.ASSET_PREFIX)) {
                        in = cache.context.getAssets().open(url);
                    } else {
                        huc = (HttpURLConnection) new URL(url).openConnection();
                        in = huc.getInputStream();
                        // getExpiration is 0 when the response has no expiry, and saveStream then
                        // uses now plus the cache time.
                        expiration = huc.getExpiration();
                    }
                    success = cache.saveStream(url, target, lastModified, id,
                            callbackKey, in, expiration);
                    // Marks this task so reportWaiters skips it, as saveStream already ran its
                    // callback.
                    downloader = this;
                } else {
                    // Already cached and valid: every waiting request gets the cached file
                    success = true;
                    downloader = null;
                }

                LinkedList<DownloadTask> tasks;

                synchronized (lock) {
                    // Once the list is removed, a new enqueue for this url creates a fresh list
                    // and task.
                    tasks = (LinkedList<DownloadTask>) pendingByUrl.remove(url);
                }

                if (null != tasks) {

                    // This task already reported through its own saveStream and is skipped.
                    reportWaiters(tasks, downloader, success);
                    tasks.clear();
                }

                done = true;
            } catch (Throwable t) {
                // Any Throwable, including one from saveStream or reportWaiters, costs one attempt
                // and a one-second pause.
                SystemClock.sleep(RETRY_DELAY_MS);
            } finally {
                // Closing each attempt's stream and connection lets the next attempt open fresh
                // ones.
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // no-op
                    }
                    in = null;
                }

                if (null != huc) {
                    huc.disconnect();
                    huc = null;
                }
            }
            attempts++;
        }

        // After the last failed attempt the requester and each waiter still get a report. It
        // carries the cached file only if a valid one exists, and the original url otherwise. The
        // url's list is removed, so that a later request starts a fresh task.
        if (!done) {
            LinkedList<DownloadTask> tasks;

            synchronized (lock) {
                tasks = (LinkedList<DownloadTask>) pendingByUrl.remove(url);
            }
            // With a null stream, saveStream writes nothing and only reports the current state to
            // this task's callback.
            cache.saveStream(url, target, lastModified, id, callbackKey, null, 0);
            reportWaiters(tasks, this, false);
        }
    }

    /**
     * Gives each waiter in tasks but skip a report-only saveStream: with threshold 0 after a
     * success, so any existing entry counts, and with the waiter's own threshold otherwise.
     */
    private void reportWaiters(LinkedList<DownloadTask> tasks, DownloadTask skip, boolean success) {
        while (null != tasks && !tasks.isEmpty()) {
            DownloadTask task = tasks.removeFirst();

            // DownloadTask does not override equals, so this compares identity.
            if (!task.equals(skip)) {
                cache.saveStream(url, target, success ? 0 : task.lastModified, task.id, task.callbackKey, null, 0);
            }
        }
    }

    @Override
    public final void run() {
        downloadWithRetries();
    }
}

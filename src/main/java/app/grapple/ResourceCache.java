package app.grapple;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Caches remote and asset resources as files under cacheDir/<hex digit>/. A file's lastModified
 * time holds its expiry, not its write time, so an entry is valid while lastModified >= now. A
 * cache time of zero turns caching off. Results reach page scripts as a small JSON-like object.
 */
public final class ResourceCache {

    Context context;

    private long cacheTimeMs;
    private File cacheDir;

    /**
     * Set by cancel() and cleared by each new download request. saveStream checks it before
     * writing and again before reporting.
     */
    private volatile boolean cancelled;

    private static final long ZERO_LONG = 0L;
    private static final long NO_VALUE = -1L;
    /**
     * Sizes above this are written into the entry. NO_VALUE (-1) is still written, so the script
     * sees 'size':-1 when nothing valid was found.
     */
    private static final long UNKNOWN_SIZE = -2L;

    private static final String CACHE_DIR_NAME = "fc";
    private static final String HEX_CHARS = "0123456789abcdef";
    private static final int MAX_RETRIES = 4;

    /**
     * Urls starting with "res/" are read from the app's assets instead of the network.
     */
    static final String ASSET_PREFIX = "res" + File.separator;

    /**
     * Backslashes and double quotes in url and title are escaped so they can sit inside
     * double-quoted strings. Keys are single-quoted, so the text suits a JavaScript evaluator
     * rather than a strict JSON parser. The id argument is not written: both 'id' and 'title' take
     * title, and callers pass their entry id there.
     */
    private static String buildEntryJson(String id, String url,
            String title, long size) {
        url = url.replace("\\", "\\\\").replace("\"", "\\\"");
        title = title.replace("\\", "\\\\").replace("\"", "\\\"");

        String js = "{'id':\"" + title + "\", 'url':\"" + url + "\", 'title':\"" + title + "\"";

        if (UNKNOWN_SIZE < size) {
            js += ", 'size':" + size;
        }

        js += "}";

        return js;
    }

    /**
     * Nothing runs when no completion script was given.
     */
    private static void runScript(String onComplete, String json) {
        if (null != onComplete && 0 < onComplete.length()) {
            WebShell.runScript(onComplete, json);
        }
    }

    /**
     * Uses Android/data/<package>/files/fc on external storage while it is mounted, and fc in the
     * app's internal cache dir otherwise.
     */
    public ResourceCache(Context context, MenuManager menuManager) {

        this.context = context;

        String packageName = context.getPackageName();
        String partialPath = File.separator + "Android"
        + File.separator + "data" + File.separator + packageName;
        File baseDir = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        ? new File(Environment.getExternalStorageDirectory() + partialPath, "files") : this.context.getCacheDir();

        cacheDir = new File(baseDir, CACHE_DIR_NAME);
        cacheDir.mkdirs();

        // Caching stays off until setCacheTimeSeconds sets a non-zero time.
        cacheTimeMs = ZERO_LONG;
    }

    private void markCancelled(boolean restartDownloadTask) {
        cancelled = true;
    }

    private static String md5(String url) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(url.getBytes());
        byte[] messageDigest = md.digest();
        StringBuffer hexString = new StringBuffer(messageDigest.length * 2);
        for (int i = 0; i < messageDigest.length; i++) {
            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
        }

        return hexString.toString();
    }

    /**
     * Collects files from the sixteen bucket directories and skips buckets that do not exist.
     * Temporary download files written beside entries are included too.
     */
    final File[] listCachedFiles() {
        ArrayList<File> list = new ArrayList<File>();

        for (int i = 0; i < HEX_CHARS.length(); i++) {
            String digit = HEX_CHARS.substring(i, i + 1);
            File subDir = new File(cacheDir, digit);

            if (subDir.exists()) {
                File[] files = subDir.listFiles();

                for (File f : files) {
                    list.add(f);
                }
            }
        }

        return list.toArray(new File[list.size()]);
    }

    private void relocateDir(String partialPath) {

        File baseDir = (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) ? new File(
                        Environment.getExternalStorageDirectory() + partialPath,
                "files") : context.getCacheDir();

        cacheDir = new File(baseDir, CACHE_DIR_NAME);
        cacheDir.mkdirs();

    }

    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * Maps a url to cacheDir/<last hex char of its MD5>/<MD5 hex>. It adds ".pdf" when the last
     * path segment ends in .pdf in any case, and creates the bucket directory if needed. Returns
     * null if hashing fails.
     */
    final File getCacheFile(String url) {
        File cacheFile = null;

        try {

            String bucket;
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(url.getBytes());
            byte[] messageDigest = md.digest();
            StringBuffer hexString = new StringBuffer(messageDigest.length * 2);

            for (int i = 0; i < messageDigest.length; i++) {
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            }

            String md5sum = hexString.toString();
            bucket = md5sum.substring(md5sum.length() - 1);

            // Keeps the bucket among the names listCachedFiles scans.
            if (-1 == HEX_CHARS.indexOf(bucket)) {
                bucket = HEX_CHARS.substring(0, 1);
            }

            File subDir = new File(cacheDir, bucket);

            if (!subDir.exists()) {
                subDir.mkdir();
            }

            // Cheap check before parsing: a url without ".p" or ".P" cannot end in .pdf.
            int idx = url.indexOf(".p");

            if (-1 == idx) {
                idx = url.indexOf(".P");
            }

            if (-1 != idx) {

                Uri uri = Uri.parse(url);
                String lastSegment = uri.getLastPathSegment();

                if (null != lastSegment) {
                    idx = lastSegment.lastIndexOf('.');

                    if (-1 != idx) {
                        String s = lastSegment.substring(idx);

                        if (s.equalsIgnoreCase(".pdf")) {
                            md5sum += ".pdf";
                        }
                    }
                }
            }

            cacheFile = new File(subDir, md5sum);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cacheFile;
    }

    /**
     * Returns a file URI for the url and downloads it when no valid entry exists. Returns null
     * when all MAX_RETRIES attempts fail. Runs on the calling thread.
     */
    private Uri fetchAndCache(String uri) {
        Uri uriToReturn = null;

        File cacheFile = getCacheFile(uri);

        boolean retry = true;

        // A valid entry is served without any network access.
        if (null != cacheFile && cacheFile.exists() && cacheFile.lastModified() >= new Date().getTime()) {
            uriToReturn = Uri.fromFile(cacheFile);
            retry = false;
        }

        int currentRetries = 0;

        while (retry && currentRetries < MAX_RETRIES) {
            InputStream in = null;

            HttpURLConnection huc = null;

            try {
                long lastModified;

                if (uri.startsWith(ASSET_PREFIX)) {
                    in = context.getAssets().open(uri);
                    lastModified = 0;
                } else {
                    huc = (HttpURLConnection) new URL(uri).openConnection();
                    in = huc.getInputStream();
                    lastModified = huc.getExpiration();
                }

                // The file never stays valid longer than the configured cache time
                long possibleExpiryDate = new Date().getTime() + cacheTimeMs;

                // Expiry is the server's, capped at now + cacheTimeMs. A value of 0 (no expiry
                // given, or an asset) uses the cap. With cacheTimeMs 60000, a server expiry one
                // hour away becomes now + 60000.
                if (possibleExpiryDate < lastModified || 0 == lastModified) {
                    lastModified = possibleExpiryDate;
                }

                File tmp = null;
                BufferedOutputStream out = null;
                BufferedInputStream bin = null;

                try {
                    // The data goes to a temp file in the same directory, which is then renamed
                    // over the entry, so a half-written download never sits under the entry name.
                    tmp = File.createTempFile(cacheFile.getName(), null, cacheFile.getParentFile());
                    out = new BufferedOutputStream(new FileOutputStream(tmp), 4096);
                    bin = new BufferedInputStream(in, 4096);
                    byte buf[] = new byte[4096];
                    int n;

                    while ((n = bin.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    out.flush();
                    // The expiry is stored as the file's modification time.
                    tmp.setLastModified(lastModified);

                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }

                    tmp.renameTo(cacheFile);
                    // Cleared so the finally block does not delete the renamed file.
                    tmp = null;

                    uriToReturn = Uri.fromFile(cacheFile);

                    retry = false;

                } catch (IOException e) {
                    // An IOException while copying is handled here, so that attempt repeats
                    // without the one-second pause.
                    e.printStackTrace();
                } finally {
                    if (bin != null) {
                        try {
                            bin.close();
                        } catch (IOException e) {
                            // no-op
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // no-op
                        }
                    }
                    if (null != tmp && tmp.exists()) {
                        tmp.delete();
                    }
                }
            } catch (Throwable t) {
                // Any other failure, such as connecting or opening the asset, waits a second
                // before the next attempt.
                SystemClock.sleep(1000);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // no-op
                    }
                }

                if (huc != null) {
                    huc.disconnect();
                }
            }
            retry &= ++currentRetries < MAX_RETRIES;
        }

        return uriToReturn;
    }

    /**
     * Request for file caching of provided resource (in background).
     * @param url The url of the resource
     * @param id  Id of the entry which will be returned to client in JSON string
     * @param onComplete The script that receives the result json
     */
    public final int requestResource(String url, String id, String onComplete) {

        // With caching off, the original url is reported at once.
        if (ZERO_LONG == cacheTimeMs) {
            runScript(onComplete, buildEntryJson(onComplete, url, id, UNKNOWN_SIZE));

        } else {
            File file = getCacheFile(url);

            boolean download = true;

            // A null file (hashing failed) gets no report.
            if (null != file) {
                // Stays 0 when no entry exists yet; otherwise it is the current time. DownloadTask
                // skips the fetch only if the entry's lastModified is at or above this value.
                long now = 0;

                if (file.exists()) {
                    now = new Date().getTime();

                    if (file.lastModified() >= now) {
                        download = false;

                        runScript(onComplete, buildEntryJson(onComplete, Uri.fromFile(file).toString(), id, UNKNOWN_SIZE));
                    }
                }

                if (download) {
                    // Lets saveStream report again after an earlier cancel().
                    cancelled = false;

                    // The first request creates the three-thread pool and binds this cache to
                    // DownloadTask.
                    if (!DownloadTask.isReady()) {
                        DownloadTask.setCache(this);
                    }

                    DownloadTask.enqueue(url, file, now, id, onComplete);
                }
            }
        }

        // Always 0; the result reaches the client only through onComplete.
        return 0;
    }

    /**
     * Cancel all current cache activity.
     */
    public final void cancel() {
        markCancelled(false);
    }

    /**
     * Set the number of seconds through which a cached resource should be considered as valid
     * @param seconds
     */
    public final void setCacheTimeSeconds(long seconds) {
        // 3600 seconds gives 3600000 ms, and 0 turns caching off for later requests. Existing
        // files keep their stored expiry.
        cacheTimeMs = seconds * 1000;
    }

    /**
     * Deletes the cached files of the given urls in the background.
     * @param urls Tab-separated urls; if empty, all cached files are deleted
     */
    public final void startCleanup(String urls) {
        // Deletion runs on its own thread, and this call returns at once.
        new CacheCleaner(this, urls).start();
    }

    /**
     * Save a downloaded resource to the cache and report the result to the client.
     * @param url The (fully qualified with protocol) url of the resource
     * @param cacheFile The (fully qualified) file that should be saved to
     * @param lastModified The saved file counts as valid if its lastModified value is at least this
     * @param id  Id of the entry which will be returned to client in JSON string
     * @param onComplete The script that receives the result json
     * @param in The content to save, or null to only report the current state
     * @param expiration Expiration time of the content, or 0 if unknown
     */
    public final boolean saveStream(String url, File cacheFile,
            long lastModified, String id, String onComplete, InputStream in, long expiration) {

        boolean success = false;

        // After cancel(), nothing is written and nothing is reported.
        if (!isCancelled()) {
            BufferedOutputStream out = null;
            BufferedInputStream bin = null;

            long possibleExpiryDate = new Date().getTime() + cacheTimeMs;
            long expiryDate = expiration;

            // Same rule as fetchAndCache: server expiry capped at now + cacheTimeMs, with 0 taking
            // the cap.
            if (possibleExpiryDate < expiryDate || 0 == expiryDate) {
                expiryDate = possibleExpiryDate;
            }

            File tmp = null;

            try {

                // Writes only when a stream is given and the entry is missing or older than the
                // threshold. Otherwise only the report below happens.
                if (null != in && (!cacheFile.exists() || cacheFile.lastModified() < lastModified)) {
                    tmp = File.createTempFile(cacheFile.getName(), null, cacheFile.getParentFile());
                    out = new BufferedOutputStream(new FileOutputStream(tmp), 4096);
                    bin = new BufferedInputStream(in, 4096);

                    byte buf[] = new byte[4096];
                    int n;

                    while ((n = bin.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    out.flush();

                    try {
                        // Closed before the time is set, so the timestamp lands on a complete,
                        // closed file.
                        out.close();
                        out = null;
                    } catch (IOException e) {
                        // no-op
                    }

                    tmp.setLastModified(expiryDate);

                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }

                    tmp.renameTo(cacheFile);
                    tmp = null;
                }

                // A threshold of 0 accepts any existing entry. On success the reported url becomes
                // the file URI; otherwise the original url is reported.
                if (cacheFile.exists() && cacheFile.lastModified() >= lastModified) {
                    url = Uri.fromFile(cacheFile).toString();
                    success = true;
                }

            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                if (bin != null) {
                    try {
                        bin.close();
                    } catch (IOException e) {
                        // no-op
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // no-op
                    }
                }

                if (null != tmp && tmp.exists()) {
                    tmp.delete();
                }
            }

            // Checked again because cancel() may have been called while copying.
            if (!isCancelled()) {
                runScript(onComplete, buildEntryJson(onComplete, url, id, UNKNOWN_SIZE));
            }
        }

        return success;
    }

    /**
     * Get total disk space used by cache, overall or per-url
     * @param url if url is 0-length, All the cache directory is considered
     * @param id  Id of the entry which will be returned to client in JSON string
     * @param onComplete The script that receives the result json
     */
    public final int reportCachedSize(String url, String id, String onComplete) {

        String returnUrl = url;
        // Stays -1 (NO_VALUE) when caching is off or no valid file is found.
        long size = NO_VALUE;

        if (ZERO_LONG != cacheTimeMs) {
            // An empty url sums every cached file; any other url counts only its own entry.
            // Expired files are left out. Two valid files of 100 and 250 bytes report 350.
            boolean checkAll = 0 == url.length();

            File[] files;

            if (checkAll) {
                files = listCachedFiles();
            } else {
                files = new File[] { getCacheFile(url) };
            }

            for (File f : files) {

                if (null != f && f.exists()) {
                    long now = new Date().getTime();

                    if (f.lastModified() >= now) {

                        if (NO_VALUE == size) {
                            size = f.length();
                        } else {
                            size += f.length();
                        }

                        if (!checkAll) {
                            // Only a single-url query reports the file URI.
                            returnUrl = Uri.fromFile(f).toString();
                        }
                    }
                }
            }
        }

        runScript(onComplete, buildEntryJson(onComplete, returnUrl, id, size));

        return 0;
    }

    /**
     * Returns a URI associated with the provided url.  If the content exists in the cache
     * and has not yet expired, it will be returned.  Otherwise the content will be downloaded and
     * the cache will be updated.  Returns null if caching is disabled.
     * @param url  The (fully qualified with protocol) url to download
     * @param id Not used
     * @param onComplete Not used
     */
    public final Uri resolveUri(String url, String id, String onComplete) {

        Uri ret = null;

        if (ZERO_LONG != cacheTimeMs) {
            boolean download = true;

            // A file: url whose file is still valid is returned unchanged. Anything else goes
            // through fetchAndCache on this thread.
            if (url.startsWith("file:")) {
                ret = Uri.parse(url);
                File file = new File(ret.getPath());

                if (file.exists()) {
                    long now = new Date().getTime();

                    if (file.lastModified() >= now) {
                        download = false;
                    }
                }
            }

            if (download) {
                cancelled = false;
                ret = fetchAndCache(url);
            }
        }

        return ret;
    }
}

/*
 * Deletes cached files on its own thread: every file the cache lists when urls is null or empty,
 * otherwise the existing file of each tab-separated url.
 */
package app.grapple;

import java.io.File;

final class CacheCleaner extends Thread {

    private ResourceCache cache;
    private String urls;

    CacheCleaner(ResourceCache cache, String urls) {
        this.cache = cache;
        this.urls = urls;
    }

    @Override
    public final void run() {
        File[] files = null;
        boolean clear = null == urls || 0 == urls.length();

        if (clear) {
            files = cache.listCachedFiles();

        } else {
            String[] split = urls.split("\t");
            files = new File[split.length];

            for (int i = 0; i < split.length; i++) {
                String uri = split[i];
                File f = cache.getCacheFile(uri);

                // Urls without an existing file leave a null slot, which the delete loop skips.
                if (f.exists()) {
                    files[i] = f;
                }
            }
        }

        for (File f : files) {

            if (null != f) {

                try {
                    // A failed delete is ignored.
                    f.delete();
                } catch (Exception e) {

                }
            }
        }
    }
}

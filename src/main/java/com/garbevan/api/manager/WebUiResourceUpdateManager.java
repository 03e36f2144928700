/*
 * Keeps a local copy of the web UI files (pages, scripts, themes) under the app's files directory,
 * with one copy per device language, and brings that copy up to date from a remote manifest whose
 * lines have the form "path?checksum". checkIfUpdateAvaiableWithManifestUrl compares the remote
 * manifest with the local one and splits the entries into changed and unchanged lists.
 * automaticUpdateWithManifestUrl then builds a new tree in the cache directory: it downloads and
 * MD5-verifies the changed files, copies the unchanged ones, writes the manifest last, and renames
 * the cache over the items directory. When no items directory exists, the tree is first extracted
 * from a zip bundled as a raw resource. The check task hands its results to a waiting update task
 * through the lastChecked* fields and checkResourceLatch, which only the main thread assigns;
 * cancel() releases that latch and stops the per-file loops.
 */
package com.garbevan.api.manager;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.GarbevanException;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.api.networklmpl.http.HttpFailureException;
import com.garbevan.api.util.NetworkUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WebUiResourceUpdateManager {

    /**
     * Set from each check's result and cleared after a successful update; together with a missing
     * items directory it drives hasNeededUIUpdate.
     */
    private boolean mIsUpdateAvaiable;
    /**
     * Cached bitmap returned by getBackgroundBitmap; a successful update drops it so it is loaded
     * again from the new theme.
     */
    private Bitmap background = null;
    /**
     * Becomes true only when a check finishes without an exception; it decides whether the update
     * task waits for a check or runs its own.
     */
    private boolean mIsUpdateChecked = false;
    private boolean mIsUpdating = false;
    /**
     * The lastChecked* fields are reset and refilled in the check task's onPostExecute on the main
     * thread, and the update task reads them after its latch is released.
     */
    private String lastCheckedManifest;
    private List<WebUiResource> lastCheckedManifestResources;
    private Exception lastCheckedException;
    private GarbevanError lastCheckedError;
    private List<WebUiResource> lastCheckedManifestExists;
    /**
     * Latch that a waiting update task installs on the main thread; check completion or cancel()
     * counts it down, and onPostExecute then sets it back to null.
     */
    private CountDownLatch checkResourceLatch;
    /**
     * Volatile because cancel() writes it on one thread while the extract, download, verify and
     * copy loops poll it on background threads.
     */
    private volatile boolean canceled;
    private WebUiResourceUpdateManagerListener updateResourceListener;
    /**
     * String.split takes a regular expression, so '?' must be escaped; the line "js/app.js?abc"
     * splits into path "js/app.js" and checksum "abc".
     */
    static final String RESOURCE_FILE_DELIMITER = "\\?";
    static final String RESOURCE_LIST_DELIMITER = "\n";
    /**
     * Name of the manifest copy kept inside both the items directory and the cache directory.
     */
    public final static String MANIFEST_FILE_NAME = "manifest";


    public boolean isUpdateAvaiable() {
        return mIsUpdateAvaiable;
    }

    public boolean isUpdateChecked() {
        return mIsUpdateChecked;
    }

    public boolean isUpdating() {
        return mIsUpdating;
    }

    public boolean isResourceDirectoryExisting() {
        File file = new File(getResourceDirectory());
        return file.exists();
    }

    /**
     * True when the last check found changed files, or when no items directory exists yet and the
     * bundled archive still has to be extracted.
     */
    public boolean hasNeededUIUpdate() {
        return isUpdateAvaiable() || !isResourceDirectoryExisting();
    }

    /**
     * Resolves to <filesDir>/.garbevan; every other path here, including the icon directory, sits
     * below it.
     */
    private static String getRootDirectory() {
        return GarbevanController.getInstance().getAppContext().getFilesDir() +
                File.separator + ".garbevan";
    }

    /**
     * Produces .garbevan/ui/default/<language>, e.g. .../ui/default/en on an English device; the
     * locale is read on every call, so a locale change moves all derived paths.
     */
    private String getUiResourceRootDirectory() {
        return getRootDirectory() + File.separator
                + "ui" + File.separator + "default"
                + File.separator + Locale.getDefault().getLanguage();
    }

    /**
     * The live tree that pages are served from; the "_old", "cache" and "cache_old" siblings below
     * are temporary directories used while it is swapped.
     */
    public String getResourceDirectory() {
        return getUiResourceRootDirectory() + File.separator + "items";
    }

    public String getOldResourceDirectory() {
        return getResourceDirectory() + "_old";
    }

    public String getCacheDirectory() {
        return getUiResourceRootDirectory() + File.separator + "cache";
    }

    public String getOldCacheDirectory() {
        return getCacheDirectory() + "_old";
    }

    public String getCachedIconDirectory() {
        return getRootDirectory() + File.separator + "icons";
    }

    /**
     * The filter matches names that begin with userId plus a dot, so for userId "42" it accepts
     * "42.png" but not "420.png". A missing directory (listFiles gives null) or no match gives
     * null. With several matches, the first one in listing order is returned.
     */
    public String getCachedIconPath(final String userId) {
        File iconDir = new File(getCachedIconDirectory());
        final String iconFileStartsWith = userId + ".";
        File[] files = iconDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(iconFileStartsWith);
            }
        });
        if (files == null || files.length == 0) {
            return null;
        }
        return files[0].getAbsolutePath();
    }

    public String getCachedIconUrl(String userId) {
        String filePath = getCachedIconPath(userId);
        if (filePath == null) {
            return null;
        }
        return "file://" + filePath;
    }

    /**
     * The trailing slash lets relative links in the pages resolve inside the items directory.
     */
    public String getBaseUrl() {
        return "file://" + getResourceDirectory() + "/";
    }

    public String getHomeScreenUrl() {
        return getBaseUrl() + "index.html";
    }

    public void setUpdateResourceListener(WebUiResourceUpdateManagerListener listener) {
        updateResourceListener = listener;
    }

    /**
     * Counting the latch down wakes an update task blocked waiting for a check, which then sees
     * the flag and throws operation_canceled; a second call does nothing.
     */
    public void cancel() {
        if (canceled == false) {
            canceled = true;
            if (checkResourceLatch != null) {
                checkResourceLatch.countDown();
            }
        }
    }

    /**
     * Delete a path.
     * If the path is a file, the file will be deleted, otherwise the whole
     * directory will be removed.
     *
     * @return True if the path has been removed, False otherwise.
     */
    public static boolean deletePath(File path) {
        // A path that is neither a file nor a directory, for instance one that does not exist,
        // counts as removed.
        if (path.isFile()) {
            return path.delete();
        } else if (path.isDirectory()) {
            return deleteDirectory(path);
        }
        return true;
    }

    /**
     * Makes sure the path is a directory: a regular file at the path is deleted first, and a
     * regular file found as the nearest existing ancestor is also deleted so mkdirs can create the
     * chain; the mkdirs result is not checked.
     */
    public void createPath(File path) {
        if (path.exists()) {
            if (path.isDirectory())
                return;
            path.delete();
        } else {
            File last = path.getParentFile();
            // Walks up to the nearest ancestor that already exists.
            while (!last.exists() && last != null) {
                last = last.getParentFile();
            }
            if (last != null) {
                if (last.isFile()) {
                    last.delete();
                }
            }
        }
        path.mkdirs();
    }

    /**
     * One manifest entry: the server base URL, the path relative to the resource root, and the
     * expected checksum.
     */
    static class WebUiResource {
        String baseUrl;
        String filePath;
        String checksum;

        /**
         * Returns null when the manifest file is absent; an IOException during reading leaves the
         * entries read so far in the returned list.
         */
        public static List<WebUiResource> resourcesFromManifest(File manifest, String baseUrl) {
            if (!manifest.exists()) {
                return null;
            }

            List<WebUiResource> resources = null;
            try {
                BufferedReader br = new BufferedReader(new FileReader(manifest));
                resources = new ArrayList<WebUiResource>();
                String fileEntry = br.readLine();
                while (fileEntry != null) {
                    String[] components = fileEntry.split(RESOURCE_FILE_DELIMITER);
                    resources.add(new WebUiResource(baseUrl, components[0], components[1]));
                    fileEntry = br.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return resources;
        }

        /**
         * Replaces result's contents. Only lines that split into exactly two parts are added, so
         * an empty trailing line or a line with two '?' is skipped: "a.css?x" is added, "a.css" is
         * not.
         */
        public static void resourcesFromManifest(String manifestData, String baseUrl, List<WebUiResource> result){
            String[] filelist = manifestData.split(RESOURCE_LIST_DELIMITER);
            String[] components;
            result.clear();
            for(String line : filelist){
                components = line.split(RESOURCE_FILE_DELIMITER);
                if(components.length == 2){
                    result.add(new WebUiResource(baseUrl, components[0], components[1]));
                }
            }
        }


        public WebUiResource(String baseUrl, String filePath, String checksum) {
            set(baseUrl, filePath, checksum);
        }

        public void set(String baseURL, String filePath, String checksum) {
            this.baseUrl = baseURL;
            this.filePath = filePath;
            this.checksum = checksum;
        }

        /**
         * Joins with exactly one slash: base ".../ui" plus "x.html" gives ".../ui/x.html", and
         * base ".../ui/" gives the same result; the lastIndexOf test is true only when the base
         * ends with '/'.
         */
        public String getAbsoluteUrlString() {
            if (baseUrl.lastIndexOf('/') == baseUrl.length() - 1) {
                return baseUrl + filePath;
            } else {
                return baseUrl + '/' + filePath;
            }
        }

        public String toString() {
            return getAbsoluteUrlString() + "(" + checksum + ")";
        }
    }

    /**
     * 指定した manifest をダウンロードし、アップデートが必要なリソースリストを list に追加する。
     * 現在のローカルリソースの情報はこのメソッドで取得するアップデート情報には含まれない。
     *
     * @param changed 変更有りリソース
     * @return ダウンロードしたmanifestの内容
     */
    private String checkIfUpdateAvaiableWithManifestUrl(String url, List<WebUiResource> changed, List<WebUiResource> exists)
            throws HttpFailureException, GarbevanException {
        // Runs on a background thread; it also sets mIsUpdateAvaiable directly. A null return
        // means nothing changed, which callers store as the checked manifest.
        List<WebUiResource> resources = new ArrayList<WebUiResource>();
        String manifestData = retrieveManifestFromUrl(url, resources);

        resourcesToDownload(resources, changed, exists);
        if (changed.size() == 0) {
            mIsUpdateAvaiable = false;
            return null;
        }
        mIsUpdateAvaiable = true;
        return manifestData;
    }

    /**
     * execute() runs the work off the main thread, and onPostExecute publishes the results on the
     * main thread, where it also releases any update task waiting on checkResourceLatch. The
     * callback may be null.
     */
    public void checkIfUpdateAvaiableWithManifestUrl(final String manifestURL, final WebUiResourceUpdateManagerListener callback) {

        new AsyncTask<Void, Void, String>() {
            private List<WebUiResource> resources = new ArrayList<WebUiResource>();
            private List<WebUiResource> exist = new ArrayList<WebUiResource>();
            private Exception e = null;
            @Override
            protected String doInBackground(Void... params) {
                String manifest = null;
                try {
                    // Resolves to the private overload, which throws, so failures are kept in e
                    // for onPostExecute.
                    manifest = checkIfUpdateAvaiableWithManifestUrl(manifestURL, resources, exist);
                } catch (Exception e2) {
                    e = e2;
                }
                return manifest;
            }

            @Override
            protected void onPostExecute(String manifest) {
                // Earlier results are wiped first, so a failed check never leaves a stale manifest
                // or lists for the update task to use.
                lastCheckedManifest = null;
                lastCheckedManifestExists = null;
                lastCheckedManifestResources = null;
                lastCheckedError = null;
                lastCheckedException = null;

                // A GarbevanException is reported through onFailed with its GarbevanError, and any
                // other exception through onException; both paths store the failure and release
                // the latch.
                if (e != null) {
                    e.printStackTrace();
                    if (e instanceof GarbevanException) {
                        GarbevanError error= ((GarbevanException) e).error;
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                        lastCheckedError = error;
                        if (checkResourceLatch != null) {
                            checkResourceLatch.countDown();
                        }
                    } else {
                        if (callback != null) {
                            callback.onException(e);
                        }
                        lastCheckedException = e;
                        if (checkResourceLatch != null) {
                            checkResourceLatch.countDown();
                        }
                    }
                } else {
                    // resources is the changed list, so an update counts as available only when at
                    // least one entry differs from the local manifest.
                    mIsUpdateAvaiable = (resources.size() > 0);
                    if (callback != null) {
                        callback.onAvailable(resources,manifest);
                    }
                    mIsUpdateChecked = true;
                    lastCheckedManifest = manifest;
                    lastCheckedManifestResources = resources;
                    lastCheckedManifestExists = exist;
                    if (checkResourceLatch != null) {
                        checkResourceLatch.countDown();
                    }
                }
                // Cleared after the countdown so the next waiting update must install a new latch.
                checkResourceLatch = null;
            }
        }.execute();

    }

    /**
     * Runs on THREAD_POOL_EXECUTOR, so while it waits on the latch it does not occupy the serial
     * executor that execute() uses for the check task. With extractOnly it only repairs or
     * extracts the local tree. It always finishes in onPostExecute, which reports success or the
     * stored exception to updateResourceListener.
     */
    public void automaticUpdateWithManifestUrl(final boolean extractOnly) {
        if (mIsUpdating == true) {
            return;
        }
        mIsUpdating = true;

        // Reset so that a cancel from an earlier run does not abort this one.
        canceled = false;
        new AsyncTask<Void, Integer, Void>() {
            private Exception e;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Routes progress through publishProgress, so listener callbacks run on the
                    // main thread in onProgressUpdate.
                    WebUiResourceUpdateManagerListener progressListener = new WebUiResourceUpdateManagerListener() {
                        @Override
                        public void onProgressChanged(int cause, int downloaded, int total) {
                            publishProgress(new Integer[] {cause, downloaded, total});
                        }
                    };

                    File resourceDirFile = new File(getResourceDirectory());
                    File resourceOldDirFile = new File(getOldResourceDirectory());
                    File cacheDirFile = new File(getCacheDirectory());
                    File cacheOldDirFile = new File(getOldCacheDirectory());
                    String cacheDirManifestPath = getCacheDirectory() + File.separator + MANIFEST_FILE_NAME;
                    File cacheDirManifestFile = new File(cacheDirManifestPath);
                    // The manifest is written into the cache only after download, verify and copy
                    // have finished, so its presence means a complete cache that can be promoted
                    // to items. A cache without it is moved to cache_old, where downloadResources
                    // can reuse files whose checksums still match.
                    if (cacheDirManifestFile.exists()) {
                        if (resourceDirFile.exists()) {
                            if (resourceOldDirFile.exists()) {
                                deletePath(resourceOldDirFile);
                            }
                            // Moves the live tree aside and removes it before the cache is renamed
                            // into its place.
                            resourceDirFile.renameTo(resourceOldDirFile);
                            deletePath(resourceOldDirFile);
                        }
                        PNLog.i(LogFilter.UI, "Rename " + cacheDirFile.getPath() + " ---> " + resourceDirFile.getParent());
                        cacheDirFile.renameTo(resourceDirFile);
                    } else {
                        if (cacheDirFile.exists()) {
                            if (cacheOldDirFile.exists()) {
                                deletePath(cacheOldDirFile);
                            }
                            cacheDirFile.renameTo(cacheOldDirFile);
                        }
                    }

                    // Leaves an empty cache directory, ready for extraction or for a fresh build.
                    clearCacheDirectory();

                    if(!resourceDirFile.exists()){
                        importDefaultUiResourceFilesFromArchive(progressListener);
                    }

                    if (extractOnly == false) {
                        String manifest = "";
                        List<WebUiResource> updateResources;
                        List<WebUiResource> copyResources;

                        // Without a finished check, the update waits for one started elsewhere and
                        // reports cause 1 with unknown counts in the meantime. The latch is handed
                        // over on the main looper because the check's onPostExecute also runs
                        // there, so the check cannot finish between the mIsUpdateChecked test and
                        // the latch assignment.
                        if (mIsUpdateChecked == false) {
                            publishProgress(1, -1, -1);

                            final CountDownLatch latch = new CountDownLatch(1);
                            new Handler(GarbevanController.getInstance().getAppContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (canceled == false) {
                                        // An already finished check releases the latch at once;
                                        // otherwise the latch is left for check completion or
                                        // cancel() to count down.
                                        if (mIsUpdateChecked) {
                                            latch.countDown();
                                        } else {
                                            checkResourceLatch = latch;
                                        }
                                    }
                                }
                            });
                            // Blocks this background thread until the check task or cancel()
                            // counts the latch down.
                            latch.await();

                            if (canceled) {
                                throw new GarbevanException(new GarbevanError(null, 0, "operation_canceled",
                                        "extract_canceled", "Extract cancele"));
                            }
                            // A successful check with no changes stores a null manifest and no
                            // error, and continues below with an empty change list.
                            if (lastCheckedException != null || lastCheckedError != null) {
                                if (lastCheckedException != null) {
                                    // Rethrows the stored exception unchanged, so the outer catch
                                    // keeps it and onPostExecute reports it through onException.
                                    throw lastCheckedException;
                                } else {
                                    throw new GarbevanException(lastCheckedError);
                                }
                            }
                            manifest = lastCheckedManifest;
                            updateResources = lastCheckedManifestResources;
                            copyResources = lastCheckedManifestExists;
                        } else {
                            // After an earlier check, this path fetches the manifest again on this
                            // thread, using the current game's manifest URL, instead of reusing
                            // the stored lists.
                            updateResources = new ArrayList<WebUiResource>();
                            copyResources = new ArrayList<WebUiResource>();
                            manifest = checkIfUpdateAvaiableWithManifestUrl(GarbevanController.getInstance().getCurrentGame().getManifestUrl(), updateResources, copyResources);
                        }

                        // With nothing changed the cache is removed and the live tree stays as it
                        // is.
                        if (updateResources.size() == 0) {
                            deletePath(cacheDirFile);
                        } else {
                            // Order matters: changed files are fetched into the cache, all of them
                            // are verified, the unchanged files are copied in from the live tree,
                            // and only then is the manifest written. An exception at any step
                            // leaves a cache without a manifest, which the next run moves to
                            // cache_old.
                            downloadResources(updateResources, getCacheDirectory(), getOldCacheDirectory(), progressListener);
                            areDownloadedResourceValid(updateResources, getCacheDirectory(), progressListener);
                            copyExistResources(copyResources, getResourceDirectory(), getCacheDirectory(), progressListener);

                            //Saving manifest
                            BufferedWriter writer = new BufferedWriter(new FileWriter(cacheDirManifestPath, false));
                            writer.write(manifest);
                            writer.close();

                            //Change directory names
                            if (resourceOldDirFile.exists()) {
                                deletePath(resourceOldDirFile);
                            }

                            // Swaps the trees: items becomes items_old and the finished cache
                            // becomes items.
                            resourceDirFile.renameTo(resourceOldDirFile);
                            cacheDirFile = new File(getCacheDirectory());
                            cacheDirFile.renameTo(resourceDirFile);

                            //link build
                            String themeAliasPath = "theme";
                            // The new tree must contain themes/<themeName>. Otherwise
                            // FileNotFoundException ends the run, the deletions below are skipped,
                            // and items_old is left on disk.
                            String themeName  = "themes" + File.separator + GarbevanController.getInstance().getGameManager().getThemeName();
                            File themeAliasDirectory = new File(getResourceDirectory() + File.separator + themeName);
                            if (!themeAliasDirectory.isDirectory()) {
                                PNLog.e(getResourceDirectory() + File.separator + themeName + " doesn't exist");
                                throw new FileNotFoundException();
                            }
                            // Builds the "theme" link inside the new items directory toward
                            // themes/<themeName>; getBackgroundBitmap reads the default background
                            // through theme/.
                            createSymlinkTo(themeName, themeAliasPath, getResourceDirectory());
                        }
                    }

                    /* Delete old resource directory if exists */
                    deletePath(resourceOldDirFile);
                    // cache_old is removed as well, since downloadResources has already moved any
                    // reusable files out of it.
                    deletePath(new File(getOldCacheDirectory()));

                } catch (Exception e2) {
                    // Kept for onPostExecute, which reports it on the main thread.
                    e = e2;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                PNLog.i(LogFilter.WEBUI_UPDATER,"Async task completed");
                // Cleared on every outcome so a later call can start a new update.
                mIsUpdating = false;
                if (e == null) {
                    // Success clears the update flag and drops the cached background so the new
                    // theme's image is loaded on next use.
                    mIsUpdateAvaiable = false;
                    background = null;
                    if (updateResourceListener != null) {
                        updateResourceListener.onSuccess();
                    }
                } else {
                    if (updateResourceListener != null) {
                        if (e instanceof GarbevanException) {
                            updateResourceListener.onFailed(((GarbevanException) e).error);
                        } else {
                            updateResourceListener.onException(e);
                        }
                    }
                }
            }

            // values holds cause, count done and total; -1 in the counts means not yet known.
            // Cause 0 is extraction, 1 waiting for a check, 2 download, 3 verify and 4 copy.
            protected void onProgressUpdate(Integer... values) {
                if (updateResourceListener != null) {
                    updateResourceListener.onProgressChanged(values[0], values[1], values[2]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Resolves both names against the absolute form of directory and returns whatever
     * MiscUtil.createSymbolicLink reports.
     */
    public boolean createSymlinkTo(String to, String from, String directory){
        File file = new File(directory);
        String toPath = file.getAbsolutePath() + File.separator + to;
        String fromPath = file.getAbsolutePath() + File.separator + from;

        return com.garbevan.util.MiscUtil.createSymbolicLink(toPath, fromPath);
    }
    /**
     * @param all          (IN)   アップデートによる変更がないかチェックするファイルの一覧
     * @param changed      (OUT)  ダウンロードする必要があるファイルのリスト
     * @param exist        (optional OUT)  現在のローカルファイルと一致し、ダウンロードの必要がないファイルのリスト(コピーして使用できるファイルのリスト)
     */
    private void resourcesToDownload(List<WebUiResource> all, List<WebUiResource> changed, List<WebUiResource> exist) {
        // Both outputs are cleared first; exist may be null when the caller needs only the changed
        // list.
        changed.clear();
        if (exist != null) {
            exist.clear();
        }

        String currentManifestFilePath = getResourceDirectory() + File.separator + MANIFEST_FILE_NAME;
        // With no local manifest everything is changed. Otherwise an entry is unchanged only when
        // the same path has an equal checksum locally: local "a.js?111" against remote "a.js?111"
        // is unchanged, "a.js?222" is changed, and a new "b.js" is changed. Paths only in the
        // local manifest land in neither list, so they are absent from the rebuilt tree.
        Map<String, String> currentResourceMap = resourcesMapFromManifest(new File(currentManifestFilePath));

        if(currentResourceMap == null){
            changed.addAll(all);
        } else {
            for (WebUiResource resource : all) {
                String currentChecksum = currentResourceMap.get(resource.filePath);
                if (currentChecksum != null && resource.checksum.equals(currentChecksum)) {
                    if (exist != null) {
                        exist.add(resource);
                    }
                } else {
                    changed.add(resource);
                }
            }
        }
    }

    /**
     * Downloads the manifest text, fails with the parsed S3 error when the body is an S3 error XML
     * document, and parses the lines into result.
     */
    private String retrieveManifestFromUrl(String url, List<WebUiResource> result)
            throws HttpFailureException, GarbevanException {
        String manifestData = GarbevanController.getInstance().getHttpService().getRequestWithUrl(url, null);
        if (NetworkUtil.isS3ErrorXml(manifestData)) {
            throw new GarbevanException(NetworkUtil.getS3Error(manifestData));
        }
        // Cuts the URL at its second-to-last slash, dropping the last two path segments:
        // ".../a/b/manifest" gives the base ".../a", and each entry is then fetched from base +
        // '/' + path.
        String baseUrl = url.substring(0, url.lastIndexOf('/', url.lastIndexOf('/')-1));
        WebUiResource.resourcesFromManifest(manifestData, baseUrl, result);
        return manifestData;
    }

    /**
     * Reads the bundled zip twice. The first pass counts files and finds their common leading
     * directory. The second pass extracts into the cache with that prefix stripped. Then the
     * theme's manifest is copied into place, the cache is renamed to items, and the theme link is
     * rebuilt.
     */
    private void importDefaultUiResourceFilesFromArchive(WebUiResourceUpdateManagerListener callback)
            throws IOException, GarbevanException {
        PNLog.d(LogFilter.UI, "Start");
        callback.onProgressChanged(0, -1, -1);
        int zipResourceId = GarbevanController.getInstance().getConfig().getCustomUIResourceID();
        ZipInputStream in = new ZipInputStream(GarbevanController.getInstance().getAppContext()
                .getResources().openRawResource(zipResourceId));
        try {
            byte[] buf = new byte[4096];
            int bytesRead;
            ZipEntry entry;
            File outputFile;
            OutputStream out;

            int totalFileNum = 0;
            int extractedFileNum = 0;
            String commonDir = new String();
            entry = in.getNextEntry();

            // The first entry sets the starting prefix: a file "www/index.html" gives "www/", and
            // a top-level file gives "". Only file entries are counted.
            if (entry.isDirectory())
                commonDir = entry.getName() + File.separator;
            else {
                commonDir = entry.getName();
                int sepDirLast = commonDir.lastIndexOf(File.separatorChar);
                if (sepDirLast > 0) {
                    commonDir = commonDir.substring(0, sepDirLast + 1);
                } else {
                    commonDir = "";
                }
                totalFileNum++;
            }
            // For each file the prefix is shortened one directory at a time until it matches: with
            // prefix "www/css/" and name "www/index.html", the search starts before the final
            // slash and yields "www/". The empty prefix matches every name, so the loop always
            // ends.
            while (((entry = in.getNextEntry()) != null) && !canceled) {
                if (entry.isDirectory())
                    continue;
                String name = entry.getName();
                while (!name.startsWith(commonDir)) {
                    int sepDirLast = commonDir.lastIndexOf(File.separatorChar, commonDir.length() - 2);
                    if (sepDirLast > 0) {
                        commonDir = commonDir.substring(0, sepDirLast + 1);
                    } else {
                        commonDir = "";
                    }
                }
                totalFileNum++;

            }
            // ZipInputStream only reads forward, so the stream is closed and the resource is
            // opened again for the extraction pass.
            in.close();

            if (canceled) {
                throw new GarbevanException(new GarbevanError(null, 0,
                        "operation_canceled", "extract_canceled", "Extract cancele"));
            }

            // Removes the common prefix from every entry name, e.g. "www/index.html" becomes
            // "index.html" when the prefix is "www/".
            int skipNum = commonDir.length();
            in = new ZipInputStream(GarbevanController.getInstance().getAppContext()
                    .getResources().openRawResource(zipResourceId));
            callback.onProgressChanged(0, 0, totalFileNum);

            while (((entry = in.getNextEntry()) != null) && !canceled) {
                String name = entry.getName().substring(skipNum);
                // Extraction targets the cache directory; the live items directory appears only
                // through the rename further down.
                outputFile = new File(getCacheDirectory() + File.separator + name);
                if (entry.isDirectory()) {
                    if (!outputFile.isDirectory()) {
                        if (!outputFile.mkdirs()) {
                            throw new GarbevanException(new GarbevanError(null, 0,
                                    "file_error", "directory_creation_error", "Can not create directory"));
                        }
                    }
                    continue;
                }

                PNLog.d(LogFilter.UI, "Extract "+ entry.getName() + "  --->  " + outputFile);
                // Creates parent directories for files whose directory entries are absent from the
                // archive.
                outputFile.getParentFile().mkdirs();
                out = new FileOutputStream(outputFile, false);

                // read returns -1 at the end of the current entry, not at the end of the archive,
                // so each file is copied separately.
                while ((bytesRead=in.read(buf)) != -1)
                    out.write(buf, 0, bytesRead);
                out.close();
                callback.onProgressChanged(0, ++extractedFileNum, totalFileNum);
            }
            in.close();

            if (canceled) {
                throw new GarbevanException(new GarbevanError(null, 0,
                        "operation_canceled", "extract_canceled", "Extract cancele"));
            }

            // Must run before the rename, so items/manifest exists for later comparisons in
            // resourcesToDownload.
            copyManifest(getCacheDirectory());

            File resourceDirPath = new File(getResourceDirectory());
            File cacheDirPath = new File(getCacheDirectory());
            // Ensures ui/default/<language> exists, since renameTo does not create missing
            // parents.
            createPath(resourceDirPath.getParentFile());
            PNLog.d(LogFilter.UI, "Rename "+ cacheDirPath.getPath() + " ---> " + resourceDirPath.getPath());
            if (!cacheDirPath.renameTo(resourceDirPath)) {
                throw new GarbevanException(new GarbevanError(null, 0,
                        "file_error", "rename_error", "Can not rename resource folder"));
            }


            //link build
            String themeAliasPath = "theme";
            String themeName  = "themes" + File.separator + GarbevanController.getInstance().getGameManager().getThemeName();
            // Removes any existing "theme" entry before the link is created again.
            File deleteFile = new File(getResourceDirectory(), themeAliasPath);
            if(deleteFile.exists()){
                deleteDirectory(deleteFile);
            }

            createSymlinkTo(themeName, themeAliasPath, getResourceDirectory());

        } catch (IOException e) {
            try {
                // The exception is rethrown after the stream is closed; an error from close itself
                // is ignored.
                in.close();
            } catch (IOException e1) {
            }
            throw e;
        }
    }

    /**
     * Reuses a file from the old cache when its MD5 already matches the manifest, moving it into
     * place; otherwise it downloads base + '/' + path. A failed move leaves the file missing,
     * which the later verification reports as invalid_checksum.
     */
    private void downloadResources(List<WebUiResource> resources, String directoryToSaveTo, String oldDirTemp,
                                   WebUiResourceUpdateManagerListener callback)
            throws GarbevanException, HttpFailureException {
        PNLog.d(LogFilter.UI, "Start");
        int totalFileNum = resources.size();
        int dlFileCount  = 0;
        callback.onProgressChanged(2, 0, totalFileNum);

        for (WebUiResource resource: resources) {
            if (canceled) {
                throw new GarbevanException(new GarbevanError(null, 0,
                        "operation_canceled", "download_canceled", "Download cancele"));
            }
            // fileInDirectory rejects manifest paths such as "../x" that would resolve outside the
            // target directory.
            File dst = fileInDirectory(directoryToSaveTo, resource.filePath);
            createPath(dst.getParentFile());

            if(isFileValid(resource, oldDirTemp)){
                File src = new File(oldDirTemp, resource.filePath);
                src.renameTo(dst);
            }else{
                String resourceURL = resource.baseUrl + '/' + resource.filePath;
                HTTPService httpService = GarbevanController.getInstance().getHttpService();
                httpService.downloadFromUrlToFile(resourceURL, dst.getPath());
            }
            callback.onProgressChanged(2, ++dlFileCount, totalFileNum);
        }
    }

    /**
     * Copies each unchanged file from the live tree into the new cache tree, replacing any file
     * already there, and reports cause 4 progress per file.
     */
    private void copyExistResources(List<WebUiResource> resources, String srcDirectory, String toDirectory,
                                   WebUiResourceUpdateManagerListener callback)
            throws GarbevanException, IOException {
        int totalFileNum = resources.size();
        int dlFileCount  = 0;
        callback.onProgressChanged(4, 0, totalFileNum);

        for (WebUiResource resource: resources) {
            if (canceled) {
                throw new GarbevanException(new GarbevanError(null, 0,
                        "operation_canceled", "filecopy_canceled", "File copy canceled."));
            }
            PNLog.i(LogFilter.WEBUI_UPDATER,"copying...:" + toDirectory + "/" + resource.filePath);
            File fromFile = fileInDirectory(srcDirectory, resource.filePath);
            File toFile = fileInDirectory(toDirectory, resource.filePath);
            if (toFile.exists()) {
                deletePath(toFile);
            }
            createPath(toFile.getParentFile());

            FileChannel in = null, out = null;
            try {
                in = new FileInputStream(fromFile).getChannel();
                out = new FileOutputStream(toFile).getChannel();
                in.transferTo(0, in.size(), out);
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            callback.onProgressChanged(4, ++dlFileCount, totalFileNum);
        }
    }

    /**
     * Requires the MD5 of every changed file in the cache to equal its manifest checksum; the
     * first mismatch or missing file aborts with verify_error.
     */
    private void areDownloadedResourceValid(List<WebUiResource> resources, String directory,
                                            WebUiResourceUpdateManagerListener callback)
            throws GarbevanException {
        int totalFileNum = resources.size();
        int verifiedFileCount  = 0;
        callback.onProgressChanged(3, 0, totalFileNum);

        for (WebUiResource resource: resources) {
            if (canceled) {
                throw new GarbevanException(new GarbevanError(null, 0,
                        "operation_canceled", "verify_canceled", "Downloaded file verify cancelded."));
            }
            PNLog.i(LogFilter.WEBUI_UPDATER,"verifing..." + resource.filePath);
            if (!isFileValid(resource, directory)) {
                PNLog.i(LogFilter.WEBUI_UPDATER,"Validation failed at " + resource.filePath);
                throw new GarbevanException(new GarbevanError(null, 0,
                        "verify_error", "invalid_checksum", "Downloaded file is not equal manifest."));
            }
            callback.onProgressChanged(3, ++verifiedFileCount, totalFileNum);
        }
    }

    /**
     * Copies manifests/<themeName>.manifest to the cache's manifest file; any failure is only
     * printed, so extraction still finishes without a manifest.
     */
    private void copyManifest(String cacheDir) {
        String toPath = cacheDir + "/" + MANIFEST_FILE_NAME;
        String fromPath = cacheDir + "/manifests/" + GarbevanController.getInstance().getGameManager().getThemeName() + ".manifest";
        FileChannel in = null, out = null;
        try {
            in = new FileInputStream(fromPath).getChannel();;
            out = new FileOutputStream(toPath).getChannel();
            in.transferTo(0, in.size(), out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first.
     * The separator appended to the base keeps "items_old/x" from passing for directory "items".
     * Paths outside the directory and paths that cannot be resolved both end in invalid_path.
     */
    private static File fileInDirectory(String directory, String relativePath) throws GarbevanException {
        File file = new File(directory + File.separator + relativePath);
        try {
            String basePath = new File(directory).getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
        }
        throw new GarbevanException(new GarbevanError(null, 0,
                "file_error", "invalid_path", "Resource path is outside of the resource folder"));
    }

    /**
     * The MD5 from MiscUtil must equal the manifest checksum string exactly, so both must use the
     * same format; a missing file gives false.
     */
    private boolean isFileValid(WebUiResource resource, String rootDirectory) {
        try {
            String checksum = MiscUtil.getMD5FromFile(rootDirectory + '/' +resource.filePath);
            return checksum.equals(resource.checksum);
        } catch (FileNotFoundException e) {

        }
        return false;
    }

    public static abstract class Callback {
        public void onSuccess() {
        }
    }

    /**
     * Deletes the cache tree and recreates it as an empty directory.
     */
    public void clearCacheDirectory() {
        File path = new File(getCacheDirectory());
        deletePath(path);
        createPath(path);
    }

    /**
     * Removes the whole .garbevan tree: UI trees for every language and the cached icons.
     */
    public static void deleteRootDirectory() {
        File path = new File(getRootDirectory());
        deletePath(path);
    }

    /**
     * A plain delete handles files and empty directories. A non-empty directory is emptied
     * depth-first and then deleted; the first child that cannot be deleted ends the call with
     * false and leaves the remaining entries. A path that does not exist gives true.
     */
    public static boolean deleteDirectory(File path) {
        boolean res = false;
        String status = "deleting... " + path.toString();
        PNLog.i(LogFilter.WEBUI_UPDATER,status);
        if (path.delete()) {
            res = true;
        } else if (path.isDirectory()) {
            for (File child : path.listFiles()) {
                if (!deleteDirectory(child))
                    return res;
            }
            res = path.delete();
        } else if (!path.exists()) {
            res = true;
        }
        return res;
    }

    /**
     * Checks, in order: Background.png in the controller's background directory, the config's
     * mGameBackground, then theme/PNBackground.png in the items tree. Only a non-null result is
     * cached, so a miss is tried again on the next call.
     */
    public synchronized Bitmap getBackgroundBitmap() {
        if (background != null) {
            return background;
        }
        String backgroundPath = GarbevanController.getInstance().getBackgroundImgDirectory() + "/Background.png";
        String defaultBackgroundPath = getResourceDirectory() + "/theme/PNBackground.png";
        try {
            if(new File(backgroundPath).exists()) {
                background = MiscUtil.createBitmap(new File(backgroundPath));
            } else {
                if (GarbevanController.getInstance().getConfig().mGameBackground != null) {
                    background = GarbevanController.getInstance().getConfig().mGameBackground;
                } else if (new File(defaultBackgroundPath).exists()){
                    background = MiscUtil.createBitmap(new File(defaultBackgroundPath));
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return background;
    }

    /**
     * Builds a path-to-checksum map. A missing file gives null, which resourcesToDownload treats
     * as no local copy. Lines without exactly two parts are skipped, a repeated path keeps its
     * last checksum, and an IOException leaves the entries read so far.
     */
    private Map<String, String> resourcesMapFromManifest(File manifest) {
        if (!manifest.exists()) {
            return null;
        }
        Map<String, String> result = null;
        try {
            BufferedReader br = new BufferedReader(new FileReader(manifest));
            String fileEntry;
            result = new HashMap<String, String>();
            fileEntry = br.readLine();
            while (fileEntry != null) {
                String[] components = fileEntry.split(RESOURCE_FILE_DELIMITER);
                if (components.length == 2) {
                    result.put(components[0], components[1]);
                }
                fileEntry = br.readLine();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}

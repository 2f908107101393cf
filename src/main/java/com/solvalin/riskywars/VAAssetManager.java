/*
 * Copies the bundled game data (asset names ending in rwd, bin or wav) from the APK into the app's
 * private files directory. It skips each file whose entry in assetinfo.txt matches the copy of
 * that file left from the last run. extractAssets drives the work: it reads both info files,
 * copies assets0.rwd and map0.bin at once on the calling thread, hands the rest to a thread pool,
 * and writes the new info file last. The outcome goes to extractAssetsFinished, which either marks
 * loading finished and tells native code, or asks the activity for the insufficient-storage alert.
 * mAssetManager is public and static, so other classes can read bundled assets once an instance
 * has been built.
 */
package com.solvalin.riskywars;

import android.content.res.AssetManager;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class VAAssetManager {

    /**
     * The bundled file is a JSON object that maps asset names to strings; its copy in the files
     * directory records what the last successful extraction installed.
     */
    private static final String ASSET_INFO = "assetinfo.txt";

    /**
     * Assets whose lowercased names end with one of these two names are copied before
     * extractAssets returns, never in the background.
     */
    private static final String ASSETS_MINIMAL_RWD = "assets0.rwd";
    private static final String FIRST_MAP = "map0.bin";

    VAActivity mActivity;
    /**
     * Each constructed instance overwrites this, and it stays null until the first one is built.
     */
    public static AssetManager mAssetManager;
    /**
     * Only a successful extractAssetsFinished sets this; isResourcesLoadingFinished reads it.
     */
    boolean mResourcesLoadingFinished;

    public VAAssetManager(VAActivity activity) {
        mActivity = activity;
        mAssetManager = activity.getResources().getAssets();
    }

    /**
     * Copies all bytes from input to output and returns the number of bytes copied.
     */
    private static long copyFile(final InputStream input, final OutputStream output) throws IOException {
        // Each pass moves at most 1024 bytes. A short read just writes fewer bytes, and only -1
        // ends the loop.
        byte[] buffer = new byte[1024];
        long count = 0;
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Writes the asset to filesDir/fileName, replacing any old copy. If the old copy can't be
     * deleted, it logs and returns normally, keeping the old file. If the new file can't be
     * created, it throws. An asset name that isn't in the APK is logged without throwing and
     * leaves an empty file behind. Pool threads call this in parallel, each one on a different
     * file.
     */
    private void extractAsset(final String fileName) throws IOException {
        final String dirname = mActivity.getFilesDir().getAbsolutePath();
        final String strPath = dirname + File.separator + fileName;
        final File outFile = new File(strPath);

        final boolean isExists = outFile.exists();
        if (isExists) {
            if (!outFile.delete()) {
                FirebaseCrashlyticsManager.logError("VAActivity.extractAsset('" + fileName + "', '" + strPath + "') : delete() failed");
                return;
            }
        }

        if (!outFile.createNewFile()) {
            FirebaseCrashlyticsManager.logError("VAActivity.extractAsset('" + fileName + "', '" + strPath + "') : createNewFile() failed");

            throw new IOException("Creation of file " + strPath + " failed");
        }

        FirebaseCrashlyticsManager.logInfo("VAActivity::extractAsset: Extracting " + fileName);

        try (final InputStream in = mAssetManager.open(fileName);
             final OutputStream out = new FileOutputStream(strPath)) {
            copyFile(in, out);

            out.flush();
        } catch (FileNotFoundException e) {
            FirebaseCrashlyticsManager.logException("Trying to extract non existing file " + fileName, e, true);
        }
    }

    /**
     * This runs on the calling thread when nothing was postponed, and otherwise from the task
     * listeners. On success the flag is set before native code is told.
     */
    private void extractAssetsFinished(final boolean isSuccess) {
        if (isSuccess) {
            mResourcesLoadingFinished = true;
            NativeManager.postNativeResourcesReady();
        } else {
            mActivity.showAlertDialogFinishApp(mActivity.getResources().getString(R.string.INSUFFICIENT_STORAGE_SPACE));
        }
    }

    /**
     * Uses the platform default charset and ends every line, the last one included, with "\n", so
     * "a\r\nb" becomes "a\nb\n". Closing the reader also closes the stream.
     */
    public String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * The returned flag starts true and drops to false as soon as one asset is skipped as
     * unchanged. It is returned before any background copies finish, so it says nothing about
     * whether they succeed.
     */
    public boolean extractAssets() {
        final long timeStart;
        boolean isResourcesModified = true;

        try {
            final String dirname = mActivity.getFilesDir().getAbsolutePath();

            timeStart = System.currentTimeMillis();
            // Lists only the top level of the APK's assets folder.
            final String[] assets = mAssetManager.list("");

            final String strPath = dirname + File.separator + ASSET_INFO;
            // Throws if the bundled info file is missing or isn't JSON, and the catch below then
            // reports failure.
            final JSONObject jsonAssetInfo = getJsonFromAssets(ASSET_INFO);
            // This is null when no earlier run wrote the info file, so on a first run no asset is
            // skipped.
            final JSONObject jsonLocalAssetInfo = getJsonFromPath(strPath);

            if (assets != null) {
                final List<String> targetList = new ArrayList<>();

                for (final String asset : assets) {
                    final boolean isDirectory = new File(asset).isDirectory();
                    if (isDirectory)
                        continue;

                    final boolean isValidAsset = asset.endsWith("rwd") || asset.endsWith("bin") || asset.endsWith("wav");
                    if (isValidAsset) {
                        // Example: if both info files map "map3.bin" to the same string, the asset
                        // is skipped. If the values differ, or the key is missing from either
                        // file, it is copied again.
                        final boolean isSkipAsset = jsonLocalAssetInfo != null && jsonAssetInfo.has(asset) && jsonLocalAssetInfo.has(asset) && Objects.equals(jsonLocalAssetInfo.getString(asset), jsonAssetInfo.getString(asset));
                        if (isSkipAsset) {
                            FirebaseCrashlyticsManager.logInfo("VAActivity.extractAssets() : Asset: " + asset + " is not modified and skipped.");

                            isResourcesModified = false;
                        } else {
                            // The lowercasing applies only to this check; the rwd/bin/wav filter
                            // above is case-sensitive.
                            if (asset.toLowerCase().endsWith(ASSETS_MINIMAL_RWD) || asset.toLowerCase().endsWith(FIRST_MAP)) {
                                FirebaseCrashlyticsManager.logInfo("VAActivity.extractAssets() : Extracting asset: " + asset);

                                extractAsset(asset);
                            } else {
                                FirebaseCrashlyticsManager.logInfo("VAActivity.extractAssets() : Postpone extracting asset: " + asset);

                                targetList.add(asset);
                            }
                        }
                    }
                }

                // With nothing postponed, the info file is written right away and success is
                // reported before this method returns.
                if (targetList.isEmpty()) {
                    extractAsset(ASSET_INFO);
                    extractAssetsFinished(true);
                } else {
                    // One thread per available core. With 8 cores and 20 postponed files, at most
                    // 8 copies run at a time.
                    final ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

                    final List<Task<Boolean>> tasks = new ArrayList<>();

                    for (String assetName : targetList) {
                        // Tasks.call runs the callable on the pool, so an IOException from
                        // extractAsset makes that task fail.
                        tasks.add(Tasks.call(service, new Callable<Boolean>() {
                            public Boolean call() throws Exception {
                                extractAsset(assetName);
                                return true;
                            }
                        }));
                    }
                    // The queued extractions still run; the threads end once they are done.
                    service.shutdown();

                    // continueWith runs once every extraction task has completed, however it
                    // completed. The info file is written last and only when every extraction
                    // succeeded, so after a failure or if the process dies mid-extraction the old
                    // info file still marks those assets as changed on the next run.
                    Tasks.whenAll(tasks)
                            .continueWith(new Continuation<Void, Boolean>() {
                                @Override
                                public Boolean then(Task<Void> task) throws Exception {
                                    // whenAll fails if any task failed; rethrowing its exception
                                    // sends this chain to onFailure, so the info file is not
                                    // written.
                                    if (!task.isSuccessful()) {
                                        throw task.getException();
                                    }
                                    extractAsset(ASSET_INFO);
                                    return true;
                                }
                            })
                            .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                                @Override
                                public void onSuccess(Boolean aBoolean) {
                                    // Listeners added without an executor run on the main thread,
                                    // after extractAssets has already returned.
                                    final long timeEnd = System.currentTimeMillis();

                                    FirebaseCrashlyticsManager.logInfo("VAActivity.extractAssets() : onSuccess Duration = " + (timeEnd - timeStart) + " ms");

                                    extractAssetsFinished(true);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            final long timeEnd = System.currentTimeMillis();

                            FirebaseCrashlyticsManager.logException("VAActivity.extractAssets() : onFailure Duration = " + (timeEnd - timeStart) + " ms", exception, true);

                            extractAssetsFinished(false);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // This catch covers listing, reading the info files and the synchronous copies;
            // postponed copies report through onFailure instead.
            FirebaseCrashlyticsManager.logException("VAActivity.extractAssets() : failed", e, true);

            extractAssetsFinished(false);

            return isResourcesModified;
        }

        // Measures only the synchronous part; the background copies log their own duration in the
        // listeners.
        final long timeEnd = System.currentTimeMillis();

        FirebaseCrashlyticsManager.logInfo("VAActivity.extractAssets() : Duration = " + (timeEnd - timeStart) + " ms");

        return isResourcesModified;
    }


    /**
     * Reads as UTF-8 and joins lines without separators before parsing. A missing asset throws
     * IOException.
     */
    public JSONObject getJsonFromAssets(final String fileName) throws IOException, JSONException {

        InputStream inputStream = mAssetManager.open(fileName);

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            reader.close();
        }

        return new JSONObject(sb.toString());
    }

    /**
     * Returns null rather than throwing when the file is absent; a file that is present but
     * malformed throws.
     */
    public JSONObject getJsonFromPath(final String strPath) throws Exception {
        final File file = new File(strPath);

        if (file.exists()) {
            return new JSONObject(getStringFromFile(strPath));
        }

        return null;
    }

    /**
     * The reader in convertStreamToString already closes the stream before the close below.
     */
    public String getStringFromFile(final String fileName) throws Exception {
        final File fl = new File(fileName);
        final FileInputStream fin = new FileInputStream(fl);
        final String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Reads false until a successful extractAssetsFinished, and stays false if extraction failed.
     */
    public boolean isResourcesLoadingFinished() {
        return mResourcesLoadingFinished;
    }
}

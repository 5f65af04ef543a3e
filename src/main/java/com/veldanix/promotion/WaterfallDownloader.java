/*
 * Fetches a waterfall JSON file over HTTPS, caches it as "<filename>.json" under the cache
 * directory plus subFolder, and parses it into a Waterfall through WaterfallParser.
 * makeWaterfallRequest runs makeSynchronousDownloadWaterfallRequest on a background executor and
 * posts the Result through resultHandler. That method runs a Task on a second single-thread
 * executor bounded by downloadTimeout, and on timeout or any failure falls back to the cached file
 * if one exists. Task sends the device headers and the stored ETag and saves the response's ETag,
 * plus X-AppOpen-Enabled when saveAppOpen is set. On 304 it reparses the cache; otherwise it
 * streams the body to waterfall.tmp, parses it and renames it over the cached file.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

public class  WaterfallDownloader extends Downloader {

    /**
     * Reassigned by every successful parse, both on the Task thread and in the fallback paths of
     * the calling thread.
     */
    Waterfall waterfall;
    /**
     * When true, Task also stores or removes the "X-AppOpen-Enabled" preference from the response
     * header.
     */
    private boolean saveAppOpen;

    /**
     * Task appends "-<filename>", so each downloaded file keeps its own ETag; for example,
     * filename "main" gives "LastServerEtag-main".
     */
    private static String etagPreferenceKey = "LastServerEtag";
    private static String etagHeaderKey = "ETag";

    public WaterfallDownloader(Context _context, Handler _resultHandler, String _url, String _filename, Waterfall _waterfall, String _subFolder, boolean _saveAppOpen) {
        super(_context,_resultHandler,_url,_filename, _subFolder);
        // Set after super(), so every path built below uses filename + ".json".
        extension = ".json";
        waterfall = _waterfall;
        saveAppOpen = _saveAppOpen;
    }

    /**
     * Joins lines with "\n", which leaves a trailing newline. On an IOException it logs and still
     * parses whatever was read, possibly the empty string, and returns whatever parseJson yields.
     */
    private Waterfall ContentToWaterfall(File file) {
        StringBuilder content = new StringBuilder();
        try (BufferedReader br
                     = new BufferedReader(new FileReader(file.getPath()))) {

            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null) {
                content.append(sCurrentLine).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String stringWaterfall = content.toString();
        WaterfallParser wp = new WaterfallParser(stringWaterfall);
        return wp.parseJson();
    }

    private void Log(String logStr){
        Log.d("[Veldanix][NativeSDK]","[WaterfallDownloader] " +logStr);
    }

    public Result<Waterfall> makeSynchronousDownloadWaterfallRequest(String path, String filename) throws InterruptedException {
        try {
            // This TimeoutException is thrown outside the inner try and is not a
            // SocketTimeoutException, so it goes to the generic catch: cached file if present,
            // else Result.Error.
            if(!isNetworkAvailable()) throw new TimeoutException();
            Log("Download warterfall file url: " +url);

            File file = new File(path, filename +extension);
            // Creates the cache directory before Task writes waterfall.tmp and renames into it,
            // since makeWaterfallRequest passes the same cacheDir + subFolder path that Task
            // receives.
            if(!file.getParentFile().exists()) file.getParentFile().mkdirs();

            // A new executor per call, shut down in the finally block, so no worker thread
            // outlives the request.
            ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            Future<Waterfall> future = executor.submit(new Task(url,context.getCacheDir().toString() + subFolder,context,filename));
            try {
                System.out.println("Started..");
                // Caps the whole download at downloadTimeout, 5 seconds. Exceptions thrown inside
                // Task arrive wrapped in ExecutionException and reach the generic catch below.
                Waterfall wf = future.get(downloadTimeout, TimeUnit.MILLISECONDS);
                System.out.println("Finished!");

                return new Result.Success<>(wf);

            } catch (TimeoutException e) {
                // Interrupts the worker, then rethrows as SocketTimeoutException so the catch
                // below can still serve the cached file or report Result.TimeOut.
                future.cancel(true);
                System.out.println("Terminated!");
                throw new SocketTimeoutException();
            } finally {
                executor.shutdownNow();
            }

        }
        catch (SocketTimeoutException e){
            // Same cache fallback as the generic catch; the two differ only in returning TimeOut
            // rather than Error when no file exists.
            File waterfallFile = new File(path, filename +extension);

            if(waterfallFile.exists()){
                Log("File was already in cache" +filename +extension);
                waterfall = ContentToWaterfall(waterfallFile);
                return new Result.Success<>(waterfall);
            }
            Log("timeout reached : " +e.toString());
            return new Result.TimeOut<>(e);
        }
        catch (Exception e) {
            Log("download fail :" +e.toString());
            File waterfallFile = new File(path, filename +extension);
            if(waterfallFile.exists()){
                Log("File was already in cache" +filename +extension);
                waterfall = ContentToWaterfall(waterfallFile);
                return new Result.Success<>(waterfall);
            }
            return new Result.Error<>(e);
        }
    }


    /**
     * Each call replaces executor_download with a new single-thread executor, shut down once its
     * one task has run. The result is posted through resultHandler.
     */
    public void makeWaterfallRequest(final DownloadCallback<Waterfall> callback)
    {
        executor_download = Executors.newSingleThreadScheduledExecutor();

        executor_download.execute(() -> {
            try{
                // Any exception, including the declared InterruptedException, is turned into
                // Result.Error and posted through the same handler.
                notifyResult(makeSynchronousDownloadWaterfallRequest(context.getCacheDir().toString() + subFolder, filename),callback,resultHandler);
            }catch (Exception e){
                notifyResult(new Result.Error<>(e),callback,resultHandler);
            }
        });
        executor_download.shutdown();


    }

    /**
     * Runs on the executor thread and reads the outer fields context, filename, extension,
     * subFolder and the timeouts, and writes the outer waterfall field.
     */
    class Task implements Callable<Waterfall> {
        String _url = "";
        String _path = "";
        Context _context;
        String _etagKey = "";
        DeviceInformation _deviceInfos;


        public Task(String url, String path, Context context, String filename){
            _url = url;
            _path = path;
            _context = context;
            _deviceInfos = new DeviceInformation(_context);
            _etagKey = String.format("%s-%s", etagPreferenceKey,filename );
        }

        /**
         * Writes 0 to a separate "WaterfallPreferences" file; it is called only after a 200
         * response whose ETag differs from the stored one.
         */
        private void resetWaterfallIndex()
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("waterfall_index_inter_shared_preferences", 0);
            editor.commit();
        }

        @Override
        public Waterfall call() throws Exception {
                URL url = new URL(_url);
                // The cast requires an https URL; any other scheme throws ClassCastException,
                // which surfaces as a failed download and the cache fallback.
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(connectTimeout);
                for (Map.Entry<String, String> entry : _deviceInfos.getHeaders().entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }

                final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".promotion", Context.MODE_PRIVATE);
                // Null when no ETag has been saved for this filename.
                String lastETag = prefs.getString(_etagKey, null);
                // We add the ETag header only if the file is already on disk
                File checkFile = new File(_path, filename +extension);
                if (lastETag != null && checkFile.exists())
                {
                    urlConnection.setRequestProperty(etagHeaderKey, lastETag);
                }
                else
                {
                    urlConnection.setRequestProperty(etagHeaderKey, null);
                }

                // Used only for the timing log below.
                long beforeConnection = System.currentTimeMillis();
                if(lastETag != null){
                    Log("call time before "+_url+" | Etag : "  +lastETag);
                }
                else{
                    Log("call time before "+_url+" | Etag : null");
                }

                urlConnection.connect();
                long afterConnection = System.currentTimeMillis();
                long diff = afterConnection - beforeConnection;
                Log("call time after "+_url+" " +Long.toString(diff));

                // Read the ETag and X-AppOpen-Enabled header sent by server
                // If no ETag/X-AppOpen-Enabled header are sent, the headerETag/headerAppOpenEnabled value will be null
                String headerETag = urlConnection.getHeaderField(etagHeaderKey);
                String headerAppOpenEnabled = urlConnection.getHeaderField("X-AppOpen-Enabled");
                Log(String.format("HTTP Resp code = %d | %s = %s | %s : %s", urlConnection.getResponseCode(), "X-AppOpen-Enabled", headerAppOpenEnabled, etagHeaderKey, headerETag));

                // Save the new values of the ETag and X-AppOpen-Enabled headers
                SharedPreferences.Editor editor = prefs.edit();
                // Without an ETag in the response the stored one is removed, so the next request
                // carries none.
                if (headerETag != null) {
                    editor.putString(_etagKey, headerETag);
                } else {
                    editor.remove(_etagKey);
                }

                if (saveAppOpen) {
                    if (headerAppOpenEnabled != null) {
                        editor.putString("X-AppOpen-Enabled", headerAppOpenEnabled);
                    } else {
                        editor.remove("X-AppOpen-Enabled");
                    }
                }

                editor.commit();

                // The response is first written to a temporary file
                File tempfile =new File(_context.getCacheDir() + subFolder, "waterfall.tmp");
                // A 304 means the server sent no body, so the cached .json is the only source.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
                {
                    Log("Reponse 304 we will try to re-use the file in cache");
                    File waterfallFile = new File(_path,filename +extension);
                    if(!waterfallFile.exists()){
                        Log("Warterfall wasn't in cache throw an exception");
                        // Thrown inside the task, it reaches future.get wrapped in
                        // ExecutionException, goes to the generic catch, finds no cache and ends
                        // as Result.Error, not TimeOut.
                        throw new SocketTimeoutException();
                    }
                    Log("warterfall already in cache");
                    waterfall = ContentToWaterfall(waterfallFile);
                    return waterfall;
                }
                else
                {

                    FileOutputStream fileOutputStream = new FileOutputStream(tempfile);
                    try {
                    InputStream inputStream = urlConnection.getInputStream();
                    long lastChunkTimestamp = System.currentTimeMillis();
                    urlConnection.setReadTimeout(chunkTimeout);
                    byte[] bytes = new byte[1024];
                    int numbytes;
                    long startTimestamp = System.currentTimeMillis();
                    // read returns -1 at end of stream, which ends the loop; bytes written so far
                    // stay in waterfall.tmp.
                    while((numbytes = inputStream.read(bytes)) > 0)
                    {
                        fileOutputStream.write(bytes, 0, numbytes);
                        // Elapsed time is measured up to the previous chunk
                        if ((lastChunkTimestamp-startTimestamp) > downloadTimeout){
                            Log("Timeout during the read of the buffer");
                            File waterfallFile = new File(_path,filename +extension);
                            if(!waterfallFile.exists()){
                                throw new SocketTimeoutException();
                            }
                            Log("Re'use the waterfall in cache");
                            waterfall = ContentToWaterfall(waterfallFile);
                            return waterfall;
                        }
                        lastChunkTimestamp = System.currentTimeMillis();
                    }
                    // Closed before parsing so the whole body is on disk; the second close in
                    // finally does nothing for an already closed FileOutputStream.
                    fileOutputStream.close();

                    // Needs both the old and the new ETag, so a first download, with no stored
                    // ETag, never resets the index.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK && headerETag != null && lastETag != null && !headerETag.equals(lastETag) ) {
                        Log("Waterfall is updated");
                        resetWaterfallIndex();
                    }

                    // Parsed from the temp file first, then moved over the cached .json, so later
                    // fallbacks read this body.
                    waterfall = ContentToWaterfall(tempfile);
                    tempfile.renameTo(new File(_path,filename +extension));

                    inputStream.close();
                    } finally {
                        // Also on the early return and on a failed read.
                        fileOutputStream.close();
                        urlConnection.disconnect();
                    }
                }

            // Reached only after the full-body path, returning the waterfall parsed from the temp
            // file.
            return waterfall;
        }
    }

}

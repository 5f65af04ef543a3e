/*
 * Fetches one file over HTTP into a folder under the app cache and hands the outcome to a callback
 * as a Result. makeDownloadRequest runs DownloadIfNecessary on a one-off executor; that method
 * clears .tmp leftovers, trims the folder, returns the cached file when it exists and otherwise
 * runs Download, which executes a Task on a second executor under an overall time limit. Timeouts
 * become Result.TimeOut, other failures Result.Error, and notifyResult posts the Result to
 * resultHandler. TryToRetrieveFileInCache instead returns whatever file is already in the folder.
 * The extension field is not assigned in this class.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

public abstract class Downloader{
    protected final Context context;
    protected final Handler resultHandler;
    protected String extension;
    protected ExecutorService executor_retrieve;
    protected ExecutorService executor_download ;
    protected  String url, filename; //from the params.
    /**
     * Appended straight to the cache directory path with no separator, e.g. "/videos" gives the
     * cache path followed by /videos.
     */
    protected  String subFolder; //from the params.
    /**
     * Writes to filename.tmp and renames to filename plus extension only after the whole body is
     * read, so the final name never points at a partial file and DownloadIfNecessary's exists
     * check only sees finished downloads.
     */
    class Task implements Callable<File> {
        String _url;
        String _path;
        public Task(String url,String path) {
            _url = url;
            _path= path;
        }
        @Override
        public File call() throws Exception {
            URL url = new URL(_url);
                HttpURLConnection conn =(HttpURLConnection) url.openConnection();
                if (_url.contains("https://")) {
                    conn =( HttpsURLConnection) url.openConnection();
                }
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(connectTimeout);

                //Download in chunks of 2k as not to saturate memory
                Log.d("[Veldanix][NativeSDK]","before " + _url);
                conn.connect();
                Log.d("[Veldanix][NativeSDK]","after " + _url);
                File tmpFile = new File(_path,filename + ".tmp");
                FileOutputStream fH = new FileOutputStream(tmpFile);
                try {

                InputStream in = conn.getInputStream();
                conn.setReadTimeout(chunkTimeout);
                // Copies in 2 KiB reads until read returns -1 at end of stream.
                byte chunk[] = new byte[2*1024];
                int l;
                while ((l = in.read(chunk)) > 0) {
                    fH.write(chunk, 0, l);
                }
                fH.close();
                File finalFile = new File(_path,filename+extension);
                // A failed rename surfaces as an IOException, which ends up as Result.Error.
                if (!tmpFile.renameTo(finalFile)) throw new IOException();
                return finalFile;
                } finally {
                    // A failed read or a missing file (404) leaves neither the file nor the
                    // connection open.
                    fH.close();
                    conn.disconnect();
                }
        }
    }

    /**
     * All in milliseconds: 400 to connect, 1000 per read, 5000 for the whole download.
     */
    protected int connectTimeout = 400;
    protected int chunkTimeout=1000;
    protected long downloadTimeout = 5000;

     private void DeleteOldFiles(String _path) {
        // when more than 2 files are present, delete the last one listed
        File directory = new File(_path);
        File[] files = directory.listFiles();

        // Example: with 4 files only index 3 passes i > 2, so one file goes per call however many
        // are present.
        if (files != null && files.length > 2 ) {
            for(int i = 0;i<files.length;i++){
                if(i > files.length-2){
                    files[i].delete();
                }
            }
        }
    }

         private void DeleteTmpFiles(String _path) {
             Log.d("[Veldanix][NativeSDK]","Path: " + _path);
                File directory = new File(_path);
                 File[] files = directory.listFiles();
                 if (files != null) {
                         Log.d("[Veldanix][NativeSDK]","Size: "+ files.length);
                         for(int i = 0;i<files.length;i++)
                                 {

                                 String ext = "";
                                 int dotLoc = -1;
                                 // dotLoc > 0 skips names that start with the dot, so a file named
                                 // ".tmp" is kept while "a.tmp" is deleted.
                                 if ((dotLoc = files[i].getName().lastIndexOf('.')) > 0) {
                                         ext = files[i].getName().substring(dotLoc + 1);
                                     }

                                 if (ext.equals("tmp")) files[i].delete();
                             }
                     }
            }

    public Downloader(Context _context, Handler _resultHandler,String _url, String _filename,String _subfolder) {
        context = _context;
        resultHandler = _resultHandler;
        url=_url;
        filename=_filename;
        subFolder = _subfolder;
        }

    private File Download(String _path) throws IOException {


            try {
                // No network throws TimeoutException, which the generic catch below turns into
                // IOException, so it is reported as Result.Error rather than TimeOut.
                if(!isNetworkAvailable()){
                    throw new TimeoutException();
                }
                ExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

                Future<File> future = executorService.submit(new Task(url, _path));
                File finalFile;
                try {
                    System.out.println("Started..");
                    // The whole download is capped at downloadTimeout, 5 seconds. On expiry the
                    // task is interrupted and the failure is reported as a timeout.
                    finalFile = future.get(downloadTimeout, TimeUnit.MILLISECONDS);

                    System.out.println("Finished!");
                } catch (TimeoutException e) {
                    future.cancel(true);
                    System.out.println("Terminated!");

                    // Only this overall expiry becomes SocketTimeoutException and thus
                    // Result.TimeOut; a connect timeout inside the Task arrives wrapped in
                    // ExecutionException and is reported as Result.Error.
                    throw new SocketTimeoutException();
                } finally {
                    // shutdownNow runs on every path, interrupting a task still in flight.
                    executorService.shutdownNow();
                }
                return finalFile;
            }catch (SocketTimeoutException s){
                Log.d("[Veldanix][NativeSDK]","VIDEO TIMED OUT");
                throw new SocketTimeoutException();


            }catch (Exception e){
                Log.d("[Veldanix][NativeSDK]","VIDEO failed");
                throw new IOException();

                    }
               }

    /**
     * Removes .tmp files first, then returns the first entry listFiles gives as Success, or Error
     * with a bare Exception when the folder is empty.
     */
    private Result<File> RetrieveFileInCache(){

        DeleteTmpFiles(context.getCacheDir().toString()+subFolder);
        File cacheFolder = new File( context.getCacheDir().toString()+subFolder);

        File files[] = cacheFolder.listFiles();

        if(files.length > 0){
            return new Result.Success<>(files[0]);
                   }

        return new Result.Error<>(new Exception());



    }

        /**
         * The filename parameter names the file checked here, but Task writes under the filename
         * field; makeDownloadRequest passes the field, so both agree.
         */
        public  Result<File> DownloadIfNecessary(String path, String filename) throws InterruptedException {

        try{
            DeleteTmpFiles(path);
            DeleteOldFiles(path);
            final File file = new File(path, filename + extension);
            // Creates the cache subfolder on first use.
            if(!file.getParentFile().exists())file.getParentFile().mkdirs();
            // A cache hit returns without checking the network.
            if(file.exists()){
                Log.d("[Veldanix][NativeSDK]","File already exists in cache, won't download it");
                return new Result.Success<>(file);

            }else {
                final File res = Download(path);
                return new Result.Success<>(res);
            }

        }catch(SocketTimeoutException t) {

            Log.d("[Veldanix][NativeSDK]", "Download timeout : " + t.toString());
            return new Result.TimeOut<>(t);
        }

        catch(Exception e){
            Log.d("[Veldanix][NativeSDK]", "Download failed : " + e.toString());
            return new Result.Error<>(e);

        }
}
    public void TryToRetrieveFileInCache(final DownloadCallback<File> callback){
        // Each call creates a new single-thread executor, shut down once its one task has run.
        executor_retrieve = Executors.newSingleThreadScheduledExecutor();
        executor_retrieve.execute(() -> {
            try{
                Result<File> result = RetrieveFileInCache();
                notifyResult(result,callback, resultHandler);
            } catch (Exception e) {
                // propagate error
                notifyResult(new Result.Error<>(e), callback, resultHandler);
            }
        });
        // shutdown lets the queued task finish while accepting no more.
        executor_retrieve.shutdown();
    }

    protected boolean isNetworkAvailable() {
         ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    public void makeDownloadRequest(final DownloadCallback<File> callback) {

            // Same pattern as TryToRetrieveFileInCache, with a fresh executor per request.
            executor_download = Executors.newSingleThreadScheduledExecutor();
            executor_download.execute(() -> {

                // Any exception escaping DownloadIfNecessary still reaches the callback as
                // Result.Error.
                try{

                    Result<File> result = DownloadIfNecessary(context.getCacheDir().toString()+ subFolder, filename);
                    notifyResult(result,callback, resultHandler);
                } catch (Exception e) {
                    // propagate error
                    notifyResult(new Result.Error<>(e), callback, resultHandler);
                }
        });
            executor_download.shutdown();
    }

    /**
     * The callback runs on the handler's thread, not the executor thread, so the handler decides
     * where results are delivered.
     */
    public void notifyResult(final Result result, final DownloadCallback callback, final Handler resultHandler)
    {
        resultHandler.post(() -> {
            callback.onComplete(result);
        });
    }

}

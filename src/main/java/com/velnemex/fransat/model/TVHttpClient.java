/*
 * Fetches API resources over HTTP and turns each response body into a Java object chosen by its
 * content type: an XZ-compressed or plain MessagePack value, a JSONObject, a String for text, or
 * raw bytes. download does the blocking work. DownloadAsyncTask subclasses call it off the main
 * thread through startDownloadTask and receive the result in onResult. The single shared instance
 * holds three things: the executor, the set of cancelable tasks that cancelAllDownloadTasks walks,
 * and a one-permit semaphore that lets only one compressed response be decoded at a time.
 * Connection and decoding failures are logged, shown as a toast posted to the main thread, and
 * returned as null.
 */
package com.velnemex.fransat.model;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;
import org.tukaani.xz.XZInputStream;

public class TVHttpClient {

    private static final String TAG = "TVHttpClient";

    /**
     * Prefix put in front of any resource path that does not start with "http". These three fields
     * are public and non-final, so other code can reassign them at run time.
     */
    public static String API_HOST = "http://tvapi.example";
    public static String API_BASE = "/api/mobile/v1";
    public static String API_SUFFIX = ".amtv";

    public interface Callbacks {
        void onSuccess(Object data, Object extra);
        void onFailure(Object data, Error error);
    }

    /**
     * Created lazily by getInstance. DownloadAsyncTask reaches the task set and download through
     * it.
     */
    private static TVHttpClient sInstance;

    private Executor mExecutor = null;
    /**
     * Holds only tasks started as cancelable, from startDownloadTask until onPostExecute or
     * onCancelled removes them.
     */
    private Set<DownloadAsyncTask> mDownloadTasks;
    /**
     * With one permit, at most one thread decodes an XZ-compressed response at a time, so only one
     * set of large decompression buffers exists at once.
     */
    private Semaphore mSemaphore;

    /**
     * Created when the class loads, so it is bound to the looper of the thread that first loads
     * this class. download's worker threads post their toasts through it.
     */
    private static Handler sHandler = new Handler();
    /**
     * Created by the first failure inside a posted runnable, then reused, so later failures show
     * the same toast again.
     */
    private Toast mConnectionErrorToast;

    private TVHttpClient() {
        // Use a thread pool with 5 threads for network operations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mExecutor = Executors.newFixedThreadPool(5);
        }
        mDownloadTasks = new HashSet<DownloadAsyncTask>();
        mSemaphore = new Semaphore(1);
    }

    public static TVHttpClient getInstance() {
        if (sInstance == null) {
            sInstance = new TVHttpClient();
        }
        return sInstance;
    }

    public void getAmazinTVResource(String url, Callbacks callback) {
        getAmazinTVResource(url, null, callback);
    }

    public void getAmazinTVResource(String url, List<String> querystringRules, Callbacks callback) {
        callback.onSuccess(null, null);
    }

    /***
     * Extracts content-type from a raw response
     */
    private static String extractContentType(String rawType) {
        if (rawType != null) {
            // Keeps only the media type before any parameters. For example, "application/json;
            // charset=utf-8" becomes "application/json".
            return rawType.split("\\;")[0].trim();
        } else {
            return null;
        }
    }

    /**
     * Reads line by line and appends "\n" after every line, the last one included, so all line
     * endings come out as "\n". On an IOException it returns the text read so far, and it closes
     * the stream in every case.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Copies the whole stream in 1 KB chunks. A read error returns the bytes gathered before it,
     * and the stream is closed either way.
     */
    private static byte[] convertStreamToByteArray(InputStream is) {
        BufferedInputStream reader = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int c;
        byte[] buffer = new byte[1024];
        try {
            while ((c = reader.read(buffer)) != -1) {
                baos.write(buffer, 0, c);
            }
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return baos.toByteArray();
    }

    /**
     * Blocks until the body is read, so it must run off the main thread. It returns null for any
     * status other than 200, and also when the connection, the content type lookup or the decoding
     * throws. Otherwise it returns a Value, JSONObject, String or byte[] according to the content
     * type.
     */
    public Object download(String aResource) {
        Object result = null;
        Log.i(" download path"," path ------> "+aResource);
        try {
            // A relative path such as "/connect.rss" becomes API_HOST + path. Full URLs pass
            // through unchanged.
            if (!aResource.startsWith("http")) {
                aResource = API_HOST + aResource;
            }

            Log.d(TAG, "download \"" + aResource + "\"");

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet resourceGet = new HttpGet(aResource);

            HttpResponse response = httpClient.execute(resourceGet);

            int status = response.getStatusLine().getStatusCode();

            Log.d(TAG, "   status: " + status);
            if (status == 200) {
                String contentType = extractContentType(response.getEntity().getContentType().getValue());

                Log.d(TAG, "   content-type: " + contentType);
                // Types are compared exactly, so one that differs only in case falls through to
                // the byte array branch.
                if (contentType.equals("application/x-amazintv-compressed")) {
                    try {
                        mSemaphore.acquire();
                    } catch (InterruptedException e) {
                        // Cancelled while waiting: no permit was taken, so none is released.
                        Thread.currentThread().interrupt();
                        return null;
                    }

                    // The memory figures are only logged and do not change the decoding path.
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    ActivityManager activityManager = (ActivityManager) FransatApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.getMemoryInfo(mi);

                    Log.w(TAG, "Available memory: " + mi.availMem);

                    try {
                        System.gc();
                        System.gc();
                        System.gc();

                        MessagePack messagePack = new MessagePack();
                        InputStream is = response.getEntity().getContent();
                        // The second argument caps the memory the XZ decoder may use. A stream
                        // that needs more fails with an exception, and the method then returns
                        // null.
                        InputStream uncompressedStream = new XZInputStream(is, 1048576);
                        Unpacker unpacker = messagePack.createUnpacker(uncompressedStream);
                        // readValue decodes only the first MessagePack value in the stream and
                        // returns it as a msgpack Value tree.
                        result = unpacker.readValue();

                        uncompressedStream.close();
                        is.close();
                    } finally {
                        // Released in finally, so a decode failure cannot leave the permit taken
                        // and block every later compressed download.
                        mSemaphore.release();
                    }
                } else if (contentType.equals("application/x-amazintv")) {
                    MessagePack messagePack = new MessagePack();
                    InputStream is = response.getEntity().getContent();
                    Unpacker unpacker = messagePack.createUnpacker(is);
                    result = unpacker.readValue();

                    is.close();
                } else if (contentType.equals("application/json")) {
                    // The body must be a JSON object. A top-level array throws JSONException,
                    // which the Throwable handler catches, leaving the result null.
                    String jsonStr = convertStreamToString(response.getEntity().getContent());

                    result = new JSONObject(jsonStr);
                } else if (contentType.startsWith("text")) {
                    result = convertStreamToString(response.getEntity().getContent());
                } else {
                    result = convertStreamToByteArray(response.getEntity().getContent());
                }
            }
        } catch (IOException e) {
            // Network failures show the connectivity_lost message. The toast is built inside a
            // runnable posted to sHandler rather than on the worker thread.
            Log.w(TAG, "Error in http connection", e);
            // create the error toast only once and reuse it
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mConnectionErrorToast == null) {
                        mConnectionErrorToast =
                                Toast.makeText(FransatApplication.getAppContext(),
                                               R.string.connectivity_lost,
                                               Toast.LENGTH_LONG);
                    }
                    mConnectionErrorToast.show();
                }
            });
        }
        catch (Throwable e) {
            // Any other failure, such as a missing Content-Type header (a NullPointerException) or
            // a body that fails to parse, reports internal_error_message.
            Log.w(TAG, "Error in http connection", e);
            // create the error toast only once and reuse it
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                	
                    if (mConnectionErrorToast == null) {
                        mConnectionErrorToast =
                                Toast.makeText(FransatApplication.getAppContext(),
                                               R.string.internal_error_message,
                                               Toast.LENGTH_LONG);
                    }
                    mConnectionErrorToast.show();
                }
            });
        }

        return result;
    }

    /**
     * doInBackground calls onResult on the background thread, not the main thread. Subclasses must
     * therefore post any UI work back themselves.
     */
    public static abstract class DownloadAsyncTask extends AsyncTask<Void, Void, Void> {

        private String mPath;
        /**
         * When false, startDownloadTask does not record the task, so cancelAllDownloadTasks never
         * reaches it.
         */
        private boolean mCancelable;

        public DownloadAsyncTask(String aResource) {
            this(aResource, true);
        }

        public DownloadAsyncTask(String aResource, boolean cancelable) {
            mPath = aResource;
            mCancelable = cancelable;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // download catches its own errors, so onResult receives null on failure. It is still
            // called here if the task was cancelled while download was running.
            Object resp = getInstance().download(mPath);
            onResult(resp);
            return null;
        }

        protected abstract void onResult(Object result);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("DownloadAsyncTask", "start (" + mPath + ")");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Removing the task here and in onPostExecute, both on the main thread, keeps
            // mDownloadTasks limited to tasks not yet finished.
            getInstance().mDownloadTasks.remove(this);
            Log.d("DownloadAsyncTask", "canceled (" + mPath + ")");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            getInstance().mDownloadTasks.remove(this);
            Log.d("DownloadAsyncTask", "done (" + mPath + ")");
        }
    }

    public void startDownloadTask(DownloadAsyncTask task) {
        if (task.mCancelable) {
            mDownloadTasks.add(task);
        }

        // With the pool, up to five downloads run at once. execute() uses AsyncTask's default
        // scheduling.
        if (mExecutor != null) {
            task.executeOnExecutor(mExecutor);
        } else {
            task.execute();
        }
    }

    /**
     * cancel(true) also interrupts the worker, which can end a download that is waiting on the
     * semaphore. Tasks leave the set later, when onCancelled runs.
     */
    public void cancelAllDownloadTasks() {
        for (DownloadAsyncTask task : mDownloadTasks) {
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }
    }

    void initWithBaseURL(Uri parse) {

    }

    /**
     * Compares a MessagePack value with a string, ignoring case. For example, a raw string Yes,
     * rendered as "\"Yes\"", matches "yes", and the integer 5 matches "5". A null value matches
     * only a null string.
     */
    public static boolean valueEqualsToString(Value value, String x) {
        if (value == null) {
            return x == null;
        }

        // String representation of <Value> has quotes around string values.
        String strVal = value.toString().trim();
        // Strips the first and last characters only when the text starts with a quote. Escapes
        // inside are left as rendered.
        if (strVal.charAt(0) == '"') {
            strVal = strVal.substring(1, strVal.length() - 1);
        }

        return strVal.equalsIgnoreCase(x);
    }
}

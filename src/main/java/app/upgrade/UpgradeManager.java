/*
 * Runs device upgrade work on a worker pool: availability checks, completion checks, and "upgrade
 * now" runs that fetch an offer and download its file into an Upgrades folder under the app's
 * files directory. Checks answer through a ResultCallback or CheckCallback. Upgrade runs are
 * tracked as UpgradeTask entries in tasks, keyed by serial number, and report through the
 * UpgradeListener. Every result and error is posted through callbackExecutor, so callbacks and
 * listener methods run on that executor's thread, not on the worker. A run must be started with
 * startUpgradeNow or startEfrUpgradeNow so its task exists before the worker looks it up;
 * completeTask, failTask or handleNotRequired then removes it, and only the call that actually
 * removes it notifies.
 */
package app.upgrade;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import app.io.DebugLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class UpgradeManager {
    /**
     * Computed once in the constructor from the files directory of the context passed in;
     * downloadUpgradeFile writes every downloaded file here.
     */
    public final File upgradesDir;
    /**
     * Holds the application context rather than the one passed in, so keeping this manager alive
     * does not keep an Activity alive.
     */
    public Context context;
    /**
     * Serial number to the UpgradeTask of the run for that device; there is at most one entry per
     * serial, and a new start replaces the previous one.
     */
    public Map tasks;
    /**
     * Serial number to the Future of an availability check that has been submitted; each fetch
     * method removes its entry as soon as it starts running on a worker.
     */
    public Map futures;
    public ExecutorService workers;
    /**
     * May be null; every notify method checks for null and drops the event in that case.
     */
    public UpgradeListener listener;
    public Executor callbackExecutor;
    
    /**
     * Record of one upgrade run. cancelled is set only by handleNotRequired; progress holds the
     * last percentage passed to updateProgress and is what getProgress returns; offer holds the
     * parsed offer once the server reports that an upgrade is available.
     */
    public static class UpgradeTask {
        public final String id;
        public final Future future;
        public boolean cancelled;
        public int progress;
        public UpgradeNow offer;
        
        public UpgradeTask(String id,Future future) {
            this.id = id;
            this.future = future;
        }
    }
    
    /**
     * Receives the events of runs started by the start methods. onUpgradeNeeded is the event that
     * handleNotRequired posts when the fetched offer reports no available upgrade.
     */
    public static interface UpgradeListener {
        void onUpgradeNeeded(String serialNumber,UpgradeNow upgradeNow);
        void onProgress(String serialNumber,int progress);
        void onError(String serialNumber,VrError error);
        void onCompleted(String serialNumber);
    }
    
    /**
     * Exactly one of the two arguments is non-null: the parsed UpgradeCompleted on success,
     * otherwise the error.
     */
    public interface CheckCallback {
        void onResult(UpgradeCompleted upgradeCompleted,VrError error);
    }
    
    /**
     * On success, result is an UpgradeAvailable or an EfrUpgradeAvailable, depending on which
     * check ran, and error is null; on failure, result is null.
     */
    public interface ResultCallback {
        void onResult(Object result,VrError error);
    }

    /**
     * The Upgrades folder path is only computed here and is not created. Both maps start empty and
     * are plain HashMaps.
     */
    public UpgradeManager(Context context, ExecutorService workers, Executor callbackExecutor) {
        this.context = context.getApplicationContext();
        this.workers = workers;
        this.callbackExecutor = callbackExecutor;
        this.upgradesDir = new File(context.getFilesDir(),"Upgrades");
        
        futures = new HashMap();
        tasks = new HashMap();
    }
    
    /**
     * Passes the HTTP status code and response message through unchanged as the error.
     */
    public static void reportEfrError(ResultCallback callback,int code,String reason) {
        callback.onResult(null, VrError.of(code, reason));
    }
    
    /**
     * A parse failure, signalled by the parser's IllegalArgumentException, becomes error code 9999
     * carrying the exception's message.
     */
    public static void reportEfrParseError(ResultCallback callback, IllegalArgumentException e) {
        callback.onResult(null, VrError.of(9999, e.getLocalizedMessage()));
    }
    
    public static void reportEfrAvailable(ResultCallback callback, EfrUpgradeAvailable efrUpgradeAvailable) {
        callback.onResult(efrUpgradeAvailable, null);
    }
    
    /**
     * Malformed URLs map to 1002, matching the code that performUpgradeNow passes to failTask for
     * the same exception.
     */
    public static void reportEfrMalformedUrl(ResultCallback callback, MalformedURLException e) {
        callback.onResult(null, VrError.of(1002, e.getLocalizedMessage()));
    }
    
    /**
     * Timeouts map to 1001, whether they happen while connecting or while reading.
     */
    public static void reportEfrTimeout(ResultCallback callback, SocketTimeoutException e) {
        callback.onResult(null, VrError.of(1001, e.getLocalizedMessage()));
    }
    
    /**
     * FileNotFoundException is reported as 404, the same code an HTTP 404 status would carry.
     */
    public static void reportEfrNotFound(ResultCallback callback, FileNotFoundException e) {
        callback.onResult(null, VrError.of(404, e.getLocalizedMessage()));
    }
    
    /**
     * TLS handshake failures map to 1004.
     */
    public static void reportEfrSslError(ResultCallback callback, SSLHandshakeException e) {
        callback.onResult(null, VrError.of(1004, e.getLocalizedMessage()));
    }
    
    /**
     * Any exception not matched by a more specific catch maps to 1005.
     */
    public static void reportEfrException(ResultCallback callback, Exception e) {
        callback.onResult(null, VrError.of(1005, e.getLocalizedMessage()));
    }
    
    /**
     * The helpers from here to reportError repeat the EFR mapping for the non-EFR availability
     * check, and the reportCheck helpers repeat it for CheckCallback.
     */
    public static void reportParseError(ResultCallback callback,IllegalArgumentException e) {
        callback.onResult(null, VrError.of(9999, e.getLocalizedMessage()));
    }
    
    public static void reportUpgradeAvailable(ResultCallback callback,UpgradeAvailable upgradeAvailable) {
        callback.onResult(upgradeAvailable, null);
        
    }
    
    public static void reportMalformedUrl(ResultCallback callback,MalformedURLException e) {
        callback.onResult(null, VrError.of(1002, e.getLocalizedMessage()));
    }
    
    public static void reportTimeout(ResultCallback callback,SocketTimeoutException e) {
        callback.onResult(null, VrError.of(1001, e.getLocalizedMessage()));
    }
    
    public static void reportNotFound(ResultCallback callback,FileNotFoundException e) {
        callback.onResult(null, VrError.of(404, e.getLocalizedMessage()));
    }
    
    public static void reportSslError(ResultCallback callback,SSLHandshakeException e) {
        callback.onResult(null, VrError.of(1004, e.getLocalizedMessage()));
    }
    
    public static void reportException(ResultCallback callback,Exception e) {
        callback.onResult(null, VrError.of(1005, e.getLocalizedMessage()));
    }
    
    public static void reportError(ResultCallback callback,int code,String reason) {
        callback.onResult(null, VrError.of(code, reason));
    }
    
    public static void reportCheckError(CheckCallback callback,int code,String reason) {
        callback.onResult(null, VrError.of(code, reason));
    }
    
    public static void reportCheckResult(CheckCallback callback,UpgradeCompleted upgradeCompleted) {
        callback.onResult(upgradeCompleted, null);
        
    }
    
    public static void reportCheckParseError(CheckCallback callback,IllegalArgumentException e) {
        callback.onResult(null, VrError.of(9999, e.getLocalizedMessage()));
    }
    
    public static void reportCheckMalformedUrl(CheckCallback callback,MalformedURLException e) {
        callback.onResult(null, VrError.of(1002, e.getLocalizedMessage()));
    }
    
    public static void reportCheckTimeout(CheckCallback callback,SocketTimeoutException e) {
        callback.onResult(null, VrError.of(1001, e.getLocalizedMessage()));
    }
    
    public static void reportCheckNotFound(CheckCallback callback,FileNotFoundException e) {
        callback.onResult(null, VrError.of(404, e.getLocalizedMessage()));
    }
    
    public static void reportCheckSslError(CheckCallback callback,SSLHandshakeException e) {
        callback.onResult(null, VrError.of(1004, e.getLocalizedMessage()));
    }
    
    public static void reportCheckException(CheckCallback callback,Exception e) {
        callback.onResult(null, VrError.of(1005, e.getLocalizedMessage()));
    }
    
    /**
     * The notify methods read this field when the posted runnable runs, not when it is posted, so
     * a listener set in between receives events already queued.
     */
    public void setListener(UpgradeListener listener) {
        this.listener = listener;
    }
    
    /**
     * Removing under the lock before deciding ends a task exactly once: a later completeTask,
     * failTask or handleNotRequired for the same serial gets null and stays silent. A task already
     * marked cancelled is dropped without an event.
     */
    public final void completeTask(String serialNumber) {
        UpgradeTask task = null;
        
        synchronized(this) {
            task = (UpgradeTask)tasks.remove(serialNumber);
        }
        
        if (task != null && !task.cancelled) {
            callbackExecutor.execute(() -> { notifyCompleted(serialNumber); });
        }
    }
    
    /**
     * Same single-removal rule as completeTask, but posts onError with the given error; it is the
     * exit path for every failure of an upgrade run, including download failures.
     */
    public final void failTask(String serialNumber,VrError error) {
        UpgradeTask task = null;
        
        synchronized(this) {
            task = (UpgradeTask)tasks.remove(serialNumber);
        }
        
        if (task != null && !task.cancelled) {
            callbackExecutor.execute(() -> { notifyError(serialNumber,error); });
        }
    }
    
    /**
     * The Future is stored after submit returns; a second check for the same serial overwrites the
     * stored Future.
     */
    public void checkEfrUpgradeAvailable(Device device, ResultCallback callback) {
        Future future = workers.submit(() -> { fetchEfrUpgradeAvailable(device,callback); });
        
        futures.put(device.serialNumber, future);
    }

    public void checkUpgradeAvailable(Device device,ResultCallback callback) {
        Future future = workers.submit(() -> { fetchUpgradeAvailable(device,callback); });
        
        futures.put(device.serialNumber, future);
    }

    /**
     * Only the map lookup is locked. Once a task has been removed or cancelled, later progress for
     * that serial is neither stored nor reported.
     */
    public final void updateProgress(String serialNumber, int progress) {
        UpgradeTask task = null;

        synchronized(this) {
            task = (UpgradeTask)tasks.get(serialNumber);
        }

        if (task != null && !task.cancelled) {
            task.progress = progress;
            callbackExecutor.execute(() -> { notifyProgress(serialNumber,progress); });
        }
    }
    
    /**
     * Returns at once; the outcome of the run arrives only through the listener.
     */
    public void startEfrUpgradeNow(Device device) {
        synchronized(this) {
            // The worker looks for its task under this lock, so it finds the one put here. A new
            // start for the same serial replaces the previous entry in tasks.
            Future future = workers.submit(() -> { runEfrUpgradeNow(device); });
            tasks.put(device.serialNumber,new UpgradeTask(device.serialNumber,future));
        }
    }
    
    /**
     * Runs on the worker inside performUpgradeNow or performEfrUpgradeNow. The loop makes at most
     * two requests, because a 404 earns one retry and any other status clears retry. An
     * IOException is not caught here; it propagates to the caller's catch blocks, which end the
     * task through failTask.
     */
    public final void downloadUpgradeFile(String serialNumber,UpgradeNow upgradeNow) throws IOException {
        // Reports 0% before the first request, so the listener sees the download start even if
        // connecting then fails.
        updateProgress(serialNumber,0);

        boolean retry = false;

        do {
            // The offer's file name plus ".vri" is added to a fixed base as one path segment;
            // appendPath percent-encodes it, so a '/' in the name cannot add further segments.
            Uri uri = Uri.parse("https://updates.example/upgrades/veuc_data").buildUpon().appendPath(upgradeNow.getFileName() + ".vri").build();
            // The second timeout value, 60000 * 3 = 180000, is much larger than the 5000 used for
            // the small JSON requests in this class.
            HttpsURLConnection connection = UpgradeUtils.openConnection(new URL(uri.toString()), 10000, 60000 * 3, true);
            int statusCode = connection.getResponseCode();

            if (statusCode == 404) {
                // A second 404 in a row gives up
                if (retry) {
                    failTask(serialNumber,VrError.of(statusCode,connection.getResponseMessage()));

                    return;
                }

                // After a first 404, the connection is released and the loop requests the same URL
                // again.
                retry = true;

                connection.disconnect();
            }
            else {
                // Example: with a content length of 4096, reading 2048 bytes reports (2048 / 4096)
                // * 100 = 50. The float cast matters, because integer division would give 0 until
                // the whole file was read.
                int contentLength = connection.getContentLength();
                BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead;

                while((bytesRead = is.read(buffer)) != -1) {
                    bs.write(buffer,0,bytesRead);
                    updateProgress(serialNumber,(int)((((float)bs.size() / contentLength) * 100)));
                }

                connection.disconnect();
                is.close();

                // Any non-404 response ends the loop, whether or not it succeeded.
                retry = false;

                if (statusCode != 200) {
                    // For a status other than 200, the body is decoded with the platform default
                    // charset and used as the error message.
                    String msg = new String(bs.toByteArray());

                    failTask(serialNumber,VrError.of(statusCode,msg));
                }
                else {
                    // The stored name is built from the serial, the offer's V1 value and its unit
                    // name, so different offers for one device get separate files.
                    String fileName = UpgradeUtils.buildFileName(serialNumber,upgradeNow.getV1Value(),upgradeNow.getUnitName());

                    // A failed write is reported as 1003, naming the offer's unit in the message.
                    if (!UpgradeUtils.writeFile(upgradesDir,fileName,bs.toByteArray())) {
                        failTask(serialNumber,VrError.of(1003,String.format("Unable to save the '%s' to this devices storage",upgradeNow.getUnitName())));
                    }
                    else {
                         // For a required offer that replaces a recorded recovery upgrade, the
                         // record is cleared and the new file name saved. This happens before
                         // completeTask, so the preference already names the new file when
                         // onCompleted is posted.
                         if (upgradeNow.isUpgradeRequired() && UpgradeUtils.hasRecoveryUpgrade(context,serialNumber)) {
                            UpgradeUtils.removeRecoveryUpgrade(context,serialNumber);
                            UpgradeUtils.savePreference(context,serialNumber,fileName);
                        }

                        completeTask(serialNumber);
                    }
                }
            }
        } while (retry);
    }
    
    /**
     * Submitting inside the lock makes the worker's tasks.get in performUpgradeNow wait until the
     * put below has happened, so the worker sees this task.
     */
    public void startUpgradeNow(Device device) {
        synchronized(this) {
            Future future = workers.submit(() -> { runUpgradeNow(device); });
            tasks.put(device.serialNumber,new UpgradeTask(device.serialNumber,future));
        }
    }

    /**
     * Returns 0 both for an unknown serial and after a run has ended, since ending a run removes
     * its task.
     */
    public int getProgress(String serialNumber) {
        UpgradeTask task = (UpgradeTask)tasks.get(serialNumber);

        return task != null ? task.progress : 0;
    }

    /**
     * True only while a task is in the map and not cancelled; false after any of completeTask,
     * failTask or handleNotRequired.
     */
    public boolean isInProgress(String serialNumber) {
        UpgradeTask task = (UpgradeTask)tasks.get(serialNumber);

        return task != null && !task.cancelled;
    }

    /**
     * Body of the task submitted by checkEfrUpgradeAvailable. Its steps are: drop the stored
     * Future, request, read the whole body, parse, post the result, with every failure posted as
     * an error instead. Exactly one callback call is posted on every path.
     */
    public final void fetchEfrUpgradeAvailable(Device device,ResultCallback callback) {
        futures.remove(device.serialNumber);

        try {
            // The request is built for the EFR availability type, with 1, "Android" and the
            // device's SDK level as further arguments.
            URL url = UpgradeUtils.buildRequestUrl(device,UpgradeType.EFR_UPGRADE_AVAILABLE,1,"Android",Build.VERSION.SDK_INT);
            HttpsURLConnection connection = UpgradeUtils.openConnection(url,10000,5000,true);
            int statusCode = connection.getResponseCode();

            // A non-200 status is reported with its code and message, and the body is not read.
            if (statusCode != 200) {
                String reason = connection.getResponseMessage();

                callbackExecutor.execute(() -> { reportEfrError(callback,statusCode,reason); });

                return;
            }

            BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;

            while((bytesRead = is.read(buffer)) != -1) {
                bs.write(buffer,0,bytesRead);
            }

            connection.disconnect();
            is.close();

            // Decoded with the platform default charset before parsing.
            String json = new String(bs.toByteArray());
            EfrUpgradeAvailable efrUpgradeAvailable;

            try {
                efrUpgradeAvailable = EfrUpgradeAvailable.parseEfr(json);
            }
            catch(IllegalArgumentException e) {
                DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

                callbackExecutor.execute(() -> { reportEfrParseError(callback,e); });

                return;
            }

            // When no EFR upgrade is available, any recovery upgrade recorded for this serial is
            // cleared before the result is posted.
            if (!efrUpgradeAvailable.isUpgradeAvailable()) {
                UpgradeUtils.removeRecoveryUpgrade(context,device.serialNumber);
            }

            callbackExecutor.execute(() -> { reportEfrAvailable(callback,efrUpgradeAvailable); });
        }
        catch(MalformedURLException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportEfrMalformedUrl(callback,e); });
        }
        catch(SocketTimeoutException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportEfrTimeout(callback,e); });
        }
        catch(FileNotFoundException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportEfrNotFound(callback,e); });
        }
        catch(SSLHandshakeException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportEfrSslError(callback,e); });
        }
        catch(Exception e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportEfrException(callback,e); });
        }
    }

    /**
     * Same request, read and parse sequence as the availability checks, but the URL comes from a
     * DeviceSnapshot through buildCompletedUrl. Nothing in futures refers to this check, so there
     * is no entry to remove.
     */
    public final void fetchUpgradeCompleted(DeviceSnapshot snapshot,CheckCallback callback) {
        try {
            URL url = UpgradeUtils.buildCompletedUrl(snapshot,1,"Android",Build.VERSION.SDK_INT);
            HttpsURLConnection connection = UpgradeUtils.openConnection(url,10000,5000,true);
            int statusCode = connection.getResponseCode();

            if (statusCode != 200) {
                String reason = connection.getResponseMessage();

                callbackExecutor.execute(() -> { reportCheckError(callback,statusCode,reason); });

                return;
            }

            BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;

            while((bytesRead = is.read(buffer)) != -1) {
                bs.write(buffer,0,bytesRead);
            }

            connection.disconnect();
            is.close();

            String json = new String(bs.toByteArray());
            UpgradeCompleted upgradeCompleted;

            try {
                upgradeCompleted = UpgradeCompleted.parse(json);
            }
            catch(IllegalArgumentException e) {
                DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

                callbackExecutor.execute(() -> { reportCheckParseError(callback,e); });

                return;
            }

            callbackExecutor.execute(() -> { reportCheckResult(callback,upgradeCompleted); });
        }
        catch(MalformedURLException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportCheckMalformedUrl(callback,e); });
        }
        catch(SocketTimeoutException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportCheckTimeout(callback,e); });
        }
        catch(FileNotFoundException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportCheckNotFound(callback,e); });
        }
        catch(SSLHandshakeException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportCheckSslError(callback,e); });
        }
        catch(Exception e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportCheckException(callback,e); });
        }
    }

    /**
     * Same flow as fetchEfrUpgradeAvailable, with the UPGRADE_AVAILABLE type and
     * UpgradeAvailable.parse.
     */
    public final void fetchUpgradeAvailable(Device device,ResultCallback callback) {
        futures.remove(device.serialNumber);

        try {
            URL url = UpgradeUtils.buildRequestUrl(device,UpgradeType.UPGRADE_AVAILABLE,1,"Android",Build.VERSION.SDK_INT);
            HttpsURLConnection connection = UpgradeUtils.openConnection(url,10000,5000,true);
            int statusCode = connection.getResponseCode();

            if (statusCode != 200) {
                String reason = connection.getResponseMessage();

                callbackExecutor.execute(() -> { reportError(callback,statusCode,reason); });

                return;
            }

            BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;

            while((bytesRead = is.read(buffer)) != -1) {
                bs.write(buffer,0,bytesRead);
            }

            connection.disconnect();
            is.close();

            String json = new String(bs.toByteArray());
            UpgradeAvailable upgradeAvailable;

            try {
                upgradeAvailable = UpgradeAvailable.parse(json);
            }
            catch(IllegalArgumentException e) {
                DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

                callbackExecutor.execute(() -> { reportParseError(callback,e); });

                return;
            }

            // The recovery record is cleared unless the upgrade is both available and required.
            // For example, available=true with required=false still clears it.
            if (!upgradeAvailable.isUpgradeAvailable() || !upgradeAvailable.isUpgradeRequired()) {
                UpgradeUtils.removeRecoveryUpgrade(context,device.serialNumber);
            }

            callbackExecutor.execute(() -> { reportUpgradeAvailable(callback,upgradeAvailable); });
        }
        catch(MalformedURLException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportMalformedUrl(callback,e); });
        }
        catch(SocketTimeoutException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportTimeout(callback,e); });
        }
        catch(FileNotFoundException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportNotFound(callback,e); });
        }
        catch(SSLHandshakeException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportSslError(callback,e); });
        }
        catch(Exception e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            callbackExecutor.execute(() -> { reportException(callback,e); });
        }
    }

    /**
     * The notify methods run on callbackExecutor, never on the worker that produced the event.
     */
    public final void notifyProgress(String serialNumber,int progress) {
        if (listener != null) {
            listener.onProgress(serialNumber, progress);
        }
    }

    /**
     * This is the body of the Runnable that startEfrUpgradeNow submits to workers.
     */
    public final void runEfrUpgradeNow(Device device) {
        performEfrUpgradeNow(device);
    }

    public final void runUpgradeNow(Device device) {
        performUpgradeNow(device);
    }

    public final void notifyUpgradeNeeded(String serialNumber, UpgradeNow upgradeNow) {
        if (listener != null) {
            listener.onUpgradeNeeded(serialNumber, upgradeNow);
        }
    }

    public final void notifyCompleted(String serialNumber) {
        if (listener != null) {
            listener.onCompleted(serialNumber);
        }
    }

    public final void notifyError(String serialNumber, VrError error) {
        if (listener != null) {
            listener.onError(serialNumber, error);
        }
    }

    /**
     * The returned Future is discarded and not put in futures, so this check cannot be looked up
     * or cancelled through this class.
     */
    public void checkUpgradeCompleted(DeviceSnapshot snapshot,CheckCallback callback) {
        workers.submit(() -> { fetchUpgradeCompleted(snapshot,callback); });
    }

    /**
     * Removes the task, marks it cancelled, and posts onUpgradeNeeded with the offer. It is called
     * from the very worker the Future belongs to; cancel(false) does not interrupt that thread, so
     * the current method simply returns afterwards.
     */
    public final void handleNotRequired(String serialNumber,UpgradeNow upgradeNow) {
        UpgradeTask task = null;

        synchronized(this) {
            task = (UpgradeTask)tasks.remove(serialNumber);
        }

        if (task != null && !task.cancelled) {
            task.cancelled = true;

            if (task.future != null) {
                task.future.cancel(false);
            }

            callbackExecutor.execute(() -> { notifyUpgradeNeeded(serialNumber,upgradeNow); });
        }
    }

    /**
     * Returns quietly when no task exists or it is already cancelled. Otherwise it requests the
     * EFR offer and ends the task one of three ways: failTask on any error, handleNotRequired when
     * no upgrade is available, or downloadUpgradeFile, which itself completes or fails the task.
     */
    public final void performEfrUpgradeNow(Device device) {
        UpgradeTask task;

        synchronized (this) {
            task = (UpgradeTask)tasks.get(device.serialNumber);
        }

        if (task == null || task.cancelled) {
            return;
        }

        try {
            URL url = UpgradeUtils.buildRequestUrl(device,UpgradeType.EFR_UPGRADE_NOW,1,"Android",Build.VERSION.SDK_INT);
            HttpsURLConnection connection = UpgradeUtils.openConnection(url,10000,5000,true);
            // A non-200 status ends the task with that status code and message as the error.
            int statusCode = connection.getResponseCode();

            if (statusCode != 200) {
                String reason = connection.getResponseMessage();

                failTask(device.serialNumber,VrError.of(statusCode,reason));

                return;
            }

            BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;

            while((bytesRead = is.read(buffer)) != -1) {
                bs.write(buffer,0,bytesRead);
            }

            connection.disconnect();
            is.close();

            String json = new String(bs.toByteArray());
            EfrUpgradeNow efrUpgradeNow;

            try {
                // EfrUpgradeNow is passed below where UpgradeNow is expected, so the same download
                // and notification path serves both kinds of offer.
                efrUpgradeNow = EfrUpgradeNow.parseEfr(json);
            }
            catch(IllegalArgumentException e) {
                DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

                failTask(device.serialNumber,VrError.of(9999,e.getLocalizedMessage()));

                return;
            }

            if (!efrUpgradeNow.isUpgradeAvailable()) {
                handleNotRequired(device.serialNumber,efrUpgradeNow);

                return;
            }

            // The offer is stored on the task before the download starts, so it stays attached to
            // the task while the file downloads.
            task.offer = efrUpgradeNow;

            // Network errors during the download reach the catch blocks below, which map them to
            // the same error codes as the offer request.
            downloadUpgradeFile(device.serialNumber,efrUpgradeNow);
        }
        catch(SocketTimeoutException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            failTask(device.serialNumber,VrError.of(1001,e.getLocalizedMessage()));
        }
        catch(MalformedURLException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            failTask(device.serialNumber,VrError.of(1002,e.getLocalizedMessage()));
        }
        catch(FileNotFoundException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            failTask(device.serialNumber,VrError.of(404,e.getLocalizedMessage()));
        }
        catch(SSLHandshakeException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            failTask(device.serialNumber,VrError.of(1004,e.getLocalizedMessage()));
        }
        catch(Exception e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            failTask(device.serialNumber,VrError.of(1005,e.getLocalizedMessage()));
        }
    }

    /**
     * Same sequence as performEfrUpgradeNow, using the UPGRADE_NOW request type and
     * UpgradeNow.parse.
     */
    public final void performUpgradeNow(Device device) {
        UpgradeTask task;

        synchronized (this) {
            task = (UpgradeTask)tasks.get(device.serialNumber);
        }

        if (task == null || task.cancelled) {
            return;
        }

        try {
            URL url = UpgradeUtils.buildRequestUrl(device,UpgradeType.UPGRADE_NOW,1,"Android",Build.VERSION.SDK_INT);
            HttpsURLConnection connection = UpgradeUtils.openConnection(url,10000,5000,true);
            int statusCode = connection.getResponseCode();

            if (statusCode != 200) {
                String reason = connection.getResponseMessage();

                failTask(device.serialNumber,VrError.of(statusCode,reason));

                return;
            }

            BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;

            while((bytesRead = is.read(buffer)) != -1) {
                bs.write(buffer,0,bytesRead);
            }

            connection.disconnect();
            is.close();

            String json = new String(bs.toByteArray());
            UpgradeNow upgradeNow;

            try {
                upgradeNow = UpgradeNow.parse(json);
            }
            catch(IllegalArgumentException e) {
                DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

                failTask(device.serialNumber,VrError.of(9999,e.getLocalizedMessage()));

                return;
            }

            // When the parsed offer reports no available upgrade, the task ends through
            // handleNotRequired instead of downloading.
            if (!upgradeNow.isUpgradeAvailable()) {
                handleNotRequired(device.serialNumber,upgradeNow);

                return;
            }

            task.offer = upgradeNow;

            downloadUpgradeFile(device.serialNumber,upgradeNow);
        }
        catch(SocketTimeoutException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            failTask(device.serialNumber,VrError.of(1001,e.getLocalizedMessage()));
        }
        catch(MalformedURLException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            failTask(device.serialNumber,VrError.of(1002,e.getLocalizedMessage()));
        }
        catch(FileNotFoundException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            failTask(device.serialNumber,VrError.of(404,e.getLocalizedMessage()));
        }
        catch(SSLHandshakeException e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            failTask(device.serialNumber,VrError.of(1004,e.getLocalizedMessage()));
        }
        catch(Exception e) {
            DebugLog.logInfo("UpgradeService_TAG",e.getLocalizedMessage());

            failTask(device.serialNumber,VrError.of(1005,e.getLocalizedMessage()));
        }
    }
}

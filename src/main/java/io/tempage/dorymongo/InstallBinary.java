/*
 * Copies a per-architecture mongod executable and its libc++_shared.so from the APK assets into
 * files/bin and marks mongod executable. installBinary picks the asset folder from os.arch and
 * skips the work when mongod already exists, unless forced. The copying runs on a worker thread
 * that calls copyAssets for each file, then posts a success or failure toast back through a
 * Handler bound to the calling thread. Each install attempt is also logged as a Firebase analytics
 * event.
 */
package io.tempage.dorymongo;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Holds the context whose assets and files directory are used for every copy, so it must stay
 * usable while a background install runs.
 */
public class InstallBinary {
    private FirebaseAnalytics mFirebaseAnalytics;

    Context myContext;

    private static final String TAG = "DORYMONGO";

    //Generic Constructor
    public InstallBinary(Context context){
        myContext = context;
        // Created once per instance and used only for the install event in installBinary.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(myContext);
    }

    //Copies file in assets folder.
    //Designed for internal app folder copying.
    //------------------------------------------
    public boolean copyAssets(String sourceFile, String destinationFile) {
        AssetManager assetManager = myContext.getAssets();
        Log.d(TAG, "Attempting to copy this file: " + sourceFile + " to: " + destinationFile);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(sourceFile);
            Log.d(TAG, "outDir: "+destinationFile);

            File outFile = new File(destinationFile);

            out = new FileOutputStream(outFile);
            IOUtils.copy(in,out);
            in.close();
            out.flush();
            out.close();
        } catch(IOException e) {
            Log.e(TAG, "Failed to copy asset file: " + sourceFile, e);
            return false;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        Log.d(TAG, "Copy success: " + sourceFile);
        return true;
    }


    /**
     * Installs only when files/bin/mongod is missing or force is true; otherwise it does nothing,
     * not even logging. It must be called on a thread with a Looper, such as the main thread,
     * because it shows a toast and creates a Handler there.
     */
    public void installBinary(boolean force) {
        final String arch = System.getProperty("os.arch");
        // Unknown architectures keep the raw os.arch value as asset folder
        String arch_path = arch;

        final String executableFilePath = myContext.getFilesDir().getPath() + "/bin/mongod";

        // Example: "x86_64" starts with "x86" and maps to "i686", and "aarch64" maps to "arm", so
        // the assets read are "arm/mongod" and "arm/libc++_shared.so".
        if (arch.startsWith("i686") || arch.startsWith("x86")) {
            arch_path = "i686";
        } else if (arch.startsWith("arm") || arch.startsWith("aarch64")) {
            arch_path = "arm";
        }

        final String finalArch = arch_path;

        File execFile = new File(executableFilePath);
        if (!execFile.exists() || force) {
            Toast.makeText(myContext, "mongod is being installed.", Toast.LENGTH_LONG).show();
            // Bound to the calling thread's Looper, so the result toast posted from the worker
            // thread is shown on that thread.
            final Handler handler = new Handler();

            try {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        // mkdir creates only the last level, which is enough because the files
                        // directory itself always exists for the app.
                        File libPath = new File(myContext.getFilesDir().getPath() + "/bin/");
                        try {
                            libPath.mkdir();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }

                        // mongod is copied before setExecutable, since the flag can only be set on
                        // an existing file. The toast below tells whether every step succeeded.
                        final boolean installed = copyAssets(finalArch + "/mongod", executableFilePath)
                                & execFile.setExecutable(true)
                                & copyAssets(finalArch + "/libc++_shared.so", myContext.getFilesDir().getPath() + "/bin/libc++_shared.so");

                        // Because & does not short-circuit, the chmod and the library copy are
                        // still attempted even when the mongod copy fails.
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(myContext, installed ? "mongod installed." : "mongod install failed.", Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                });

                // A non-daemon thread keeps the process alive until the copy finishes.
                thread.setDaemon(false);
                thread.start();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            // Logged as soon as the thread is started, so the event records an attempt, not a
            // successful install.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "installBinary");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "install binary");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "installBinary");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

}

/*
 * Runs a mongod binary from the app's files directory as a child process, keeps the service in the
 * foreground while it runs, and streams the server's output to a log database and to bound
 * clients. Start and stop requests arrive as local broadcasts and run one at a time on a
 * single-thread executor, and both methods are also synchronized on the service. Whether a server
 * is running is judged only by currentProcess being non-null, which broadcastServiceStatus reports
 * to listeners. Output goes from a reader thread into a blocking queue; a second thread logs each
 * line, stores it in SQLite and sends it to every registered Messenger, while a third waits for
 * the process to exit and clears currentProcess.
 */
package io.tempage.dorymongo;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class MessengerService extends Service {
    /**
     * Message codes shared with clients: 1 and 2 register and unregister a client, 3 is accepted
     * and ignored, 5 tags each output line sent back, and 4 has no case in IncomingHandler so it
     * falls to the default branch.
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SET_VALUE = 3;
    static final int MSG_INIT = 4;
    static final int MSG_STDOUT = 5;

    private static final String TAG = "DORYMONGO";

    /**
     * Absolute path to filesDir/bin/mongod, set in onCreate and passed to every start request.
     */
    private String binaryPath;

    /**
     * Non-null while a server started by this service is running; startServer does nothing while
     * it is set.
     */
    Process currentProcess;
    Thread stdoutThread;
    Thread queueThread;
    Thread processThread;

    private SQLiteDatabase logDb;

    /**
     * Decouples reading the process pipe in stdoutThread from the slower database inserts and
     * client sends in queueThread.
     */
    private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

    /**
     * Runs the start and stop requests in order, off the main thread, since a stop can wait about
     * 10 s for the server to end.
     */
    private ExecutorService serverCommands = Executors.newSingleThreadExecutor();

    /**
     * Created in onCreate; the broadcast toggles check isHeld first so a repeated ON or OFF does
     * nothing, and onDestroy releases whatever is held.
     */
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Keeps track of all current registered clients.
     */
    ArrayList<Messenger> mClients = new ArrayList<>();

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    synchronized (mClients) {
                        // replyTo is the client's Messenger that queueThread later sends output
                        // lines to; the lock is needed because queueThread walks this list on
                        // another thread.
                        mClients.add(msg.replyTo);
                    }
                    // Lets the client that just registered learn the current server state.
                    broadcastServiceStatus();
                    break;
                case MSG_UNREGISTER_CLIENT:
                    synchronized (mClients) {
                        mClients.remove(msg.replyTo);
                    }
                    broadcastServiceStatus();
                    break;
                case MSG_SET_VALUE:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());



    /**
     * Handles local broadcasts from within the app by action name; onCreate registers it for
     * exactly these eight actions and onDestroy unregisters it.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("startServer")) {
                // Start and stop go through serverCommands so the main thread is not blocked and
                // requests run in arrival order.
                serverCommands.execute(new Runnable() {
                    @Override
                    public void run() {
                        startServer(binaryPath);
                    }
                });
            } else if(intent.getAction().equals("stopServer")) {
                serverCommands.execute(new Runnable() {
                    @Override
                    public void run() {
                        stopServer();
                    }
                });
            } else if(intent.getAction().equals("MainActivityOnDestory")) {
                // The service stops with the activity only when no server is running; a running
                // server keeps it alive.
                if(currentProcess == null) {
                    stopSelf();
                }
            } else if(intent.getAction().equals("requestServiceStatus")) {
                broadcastServiceStatus();
            } else if(intent.getAction().equals("WIFI_LOCK_ON")) {
                if(!mWifiLock.isHeld())
                    mWifiLock.acquire();
            } else if(intent.getAction().equals("WIFI_LOCK_OFF")) {
                if(mWifiLock.isHeld())
                    mWifiLock.release();
            } else if(intent.getAction().equals("WAKE_LOCK_ON")) {
                if(!mWakeLock.isHeld())
                    mWakeLock.acquire();
            } else if(intent.getAction().equals("WAKE_LOCK_OFF")) {
                if(mWakeLock.isHeld())
                    mWakeLock.release();
            }


        }
    };

    /**
     * Reports isServerRunning = (currentProcess != null) as "responseServiceStatus" through
     * LocalBroadcastManager, so only receivers inside this app see it.
     */
    private void broadcastServiceStatus() {
        Intent brocastIntent = new Intent("responseServiceStatus");
        brocastIntent.putExtra("isServerRunning", (currentProcess != null));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(brocastIntent);
    }

    /**
     * Returns at once if currentProcess is already set. Otherwise it clears any leftover mongod,
     * enters the foreground, builds the command line and environment, launches the process and
     * starts the three worker threads; any exception drops the foreground state and rebroadcasts
     * the status.
     */
    private synchronized void startServer(String binaryPath) {
        try {
            if(currentProcess == null) {
                // currentProcess being null does not mean no mongod of this package is alive, so
                // any one found in the process list is stopped before launching another.
                stopServer();

                // To make a Service run in foreground mode
                {
                    // The PendingIntent to launch activity.
                    Intent notificationIntent = new Intent(this, MainActivity.class);
                    // Tapping the foreground notification opens MainActivity.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                            notificationIntent, 0);

                    Notification notification = new Notification.Builder(this)
                            .setSmallIcon(R.mipmap.ic_launcher)  // the status icon
                            .setContentTitle("Dory - Mongodb Server")  // the label of the entry
                            .setContentText("server is running")  // the contents of the entry
                            .setContentIntent(pendingIntent)  // The intent to send when the entry is clicked
                            .build();

                    // Notification ID cannot be 0.
                    startForeground(1, notification);
                }


                // Data directory filesDir/db; mkdir just returns false when it already exists, so
                // its result is ignored.
                File dbPath = new File(getFilesDir().getPath() + "/db");
                try {
                    dbPath.mkdir();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }

                // Bound to the main looper so processThread can post the final status broadcast to
                // the main thread.
                final Handler handler = new Handler(Looper.getMainLooper());

                List<String> cmd = new ArrayList<>();
                cmd.add(binaryPath);

                SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);

                // Fixed options: no unix socket, data kept in dbPath, small files and the mmapv1
                // storage engine.
                cmd.add("--nounixsocket");
                cmd.add("--unixSocketPrefix");
                cmd.add("/data/local/tmp");
                cmd.add("--dbpath");
                cmd.add(dbPath.getAbsolutePath());
                cmd.add("--smallfiles");
                cmd.add("--storageEngine=mmapv1");

                // The "runMode" preference adds at most one flag: "repair" adds --repair,
                // "verbose" adds -vv, and any other value, including the empty default, adds
                // nothing.
                String runMode = pref.getString("runMode", "");
                if(runMode.equals("repair")) {
                    cmd.add("--repair");
                } else if(runMode.equals("verbose")) {
                    cmd.add("-vv");
                }

                final ProcessBuilder pb = new ProcessBuilder(cmd);
                Map<String, String> env = pb.environment();
                // Puts filesDir/bin/ ahead of any inherited library path so libraries beside the
                // binary are found first; with an inherited "/system/lib" the value becomes
                // "<files>/bin/:/system/lib", and with none it is just "<files>/bin/".
                env.put("LD_LIBRARY_PATH", getFilesDir().getPath() + "/bin/"
                        + (env.containsKey("LD_LIBRARY_PATH") ? ":" + env.get("LD_LIBRARY_PATH") : ""));
                // HOME, TMPDIR and the working directory all point at app-private directories.
                env.put("HOME", getFilesDir().getPath());
                env.put("TMPDIR", getCacheDir().getPath());
                pb.directory(new File(getFilesDir().getPath()));
                // Merging stderr into stdout lets the single reader thread see all of the server's
                // output.
                pb.redirectErrorStream(true);

                currentProcess = pb.start();

                Utils.getPid(currentProcess);
                final BufferedReader stdout  = new BufferedReader(new InputStreamReader(currentProcess.getInputStream()));

                // Reads until readLine returns null at end of stream, then ends; processThread
                // joins this thread so every line is queued before the status changes.
                stdoutThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (true) {
                                final String readBuffer = stdout.readLine();
                                if (readBuffer == null)
                                    break;
                                queue.put(readBuffer);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });

                // Blocks on take and, for each line, logs it, stores it with the current time in
                // milliseconds and forwards it; the loop ends when stopServer interrupts the
                // thread and take throws.
                queueThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (true) {
                                final String readBuffer = queue.take();

                                if (readBuffer == null)
                                    break;


                                Log.i(TAG, readBuffer);

                                ContentValues values = new ContentValues();
                                values.put(LogDbHelper.COLUMN_NAME_DATE, new Date().getTime());
                                values.put(LogDbHelper.COLUMN_NAME_LOG, readBuffer);

                                // insert returns the new row id, or -1 if the row could not be
                                // written.
                                long insertedIndex = logDb.insert(LogDbHelper.TABLE_NAME,null,values);
                                Log.i(TAG, "LogDb:" + insertedIndex);

                                synchronized (mClients) {
                                    // Walks backwards so removing a dead client at index i does
                                    // not shift the clients not yet visited; holding the lock
                                    // keeps register and unregister from changing the list
                                    // mid-loop.
                                    for (int i=mClients.size()-1; i>=0; i--) {
                                        try {
                                            Bundle b = new Bundle();
                                            b.putString("stdout", readBuffer);
                                            Message msg = Message.obtain(null, MSG_STDOUT);
                                            msg.setData(b);
                                            mClients.get(i).send(msg);
                                        } catch (RemoteException e) {
                                            // A RemoteException means the client's side is gone,
                                            // so it is dropped from the list.
                                            mClients.remove(i);
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });


                // Waits for the process to exit, then joins stdoutThread so the last lines are
                // queued, clears currentProcess and posts a status broadcast to the main thread.
                processThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            currentProcess.waitFor();
                            stdoutThread.join();

                            currentProcess = null;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    broadcastServiceStatus();
                                }
                            });

                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });

                stdoutThread.setDaemon(false);
                queueThread.setDaemon(false);
                processThread.setDaemon(false);

                stdoutThread.start();
                queueThread.start();
                processThread.start();

                // Announces the running state as soon as the process and threads are up.
                broadcastServiceStatus();
            }
        } catch (Exception e) {
            // On failure currentProcess may still be null, so the broadcast then reports the
            // server as not running.
            Log.e(TAG, e.toString());
            stopForeground(true);
            broadcastServiceStatus();
        }
    }

    /**
     * A null intent is only logged. The autoStart extra, set by the boot and update receiver,
     * starts the server directly on the calling thread and then takes the locks the "settings"
     * preferences ask for; START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null) {
            Log.e(TAG, "intent was null, flags=" + flags + " bits=" + Integer.toBinaryString(flags));
        } else if(intent.getBooleanExtra("autoStart", false)){
            startServer(binaryPath);

            SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
            if(pref.getBoolean("wifiLock", false))
                mWifiLock.acquire();
            if(pref.getBoolean("wakeLock", false))
                mWakeLock.acquire();
        }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        binaryPath = getFilesDir().getPath() + "/bin/mongod";

        LogDbHelper dbHelper = new LogDbHelper(getApplicationContext());
        // One writable database is kept for the service's lifetime and closed in onDestroy.
        logDb = dbHelper.getWritableDatabase();

        // A partial wake lock keeps the CPU running with the screen off; the Wi-Fi lock uses the
        // high-performance mode.
        mWakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);

        IntentFilter filter = new IntentFilter();
        filter.addAction("startServer");
        filter.addAction("stopServer");
        filter.addAction("MainActivityOnDestory");
        filter.addAction("requestServiceStatus");

        filter.addAction("WIFI_LOCK_ON");
        filter.addAction("WIFI_LOCK_OFF");
        filter.addAction("WAKE_LOCK_ON");
        filter.addAction("WAKE_LOCK_OFF");

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,filter);
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops new start or stop broadcasts from arriving while the service
        // shuts down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        stopServer();

        if(mWakeLock.isHeld())
            mWakeLock.release();

        if(mWifiLock.isHeld())
            mWifiLock.release();

        logDb.close();
        // The executor accepts no new tasks after this.
        serverCommands.shutdown();
    }

    /**
     * Finds mongod by scanning "ps" output for lines ending in "mongod" that contain the package
     * name, taking the PID from the second column (the last match wins), then sends SIGINT until
     * it exits. Afterwards it interrupts the worker threads, destroys currentProcess if that PID
     * is still alive, clears the fields and broadcasts the status.
     */
    private synchronized void stopServer() {
        getSharedPreferences("settings", MODE_PRIVATE);
        int pid = -1;

        try {
            Process p = Runtime.getRuntime().exec(new String[]{"ps"});
            BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = stdout.readLine()) != null) {
                if(line.endsWith("mongod") && line.contains("io.tempage.dorymongo")) {
                    // A line such as "u0_a123  4567  ...  mongod" splits on runs of whitespace
                    // into ["u0_a123", "4567", ...], so pid becomes 4567.
                    pid = Integer.parseInt(line.split("\\s+")[1]);
                }
            }
            p.destroy();
            if(pid != -1) {
                // Each round first checks /proc/<pid> and stops once it is gone; otherwise it
                // sends SIGINT so mongod can shut down cleanly and sleeps 100 ms, so 100 rounds
                // bound the wait at about 10 s plus the kill calls.
                for(int count = 0; count < 100; count++) {
                    File f = new File("/proc/" + pid);
                    if (!f.exists())
                        break;
                    Runtime.getRuntime().exec(new String[]{"kill", "-2", String.valueOf(pid)}).waitFor();
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // check curretProcess as well manually
        try {
            stopForeground(true);

            if(stdoutThread != null && stdoutThread.isAlive())
                stdoutThread.interrupt();

            if(processThread != null && processThread.isAlive())
                processThread.interrupt();

            if(queueThread != null && queueThread.isAlive()) {
                // Clearing the queue first discards lines not yet handled, so the interrupted
                // consumer does not store or send them.
                queue.clear();
                queueThread.interrupt();
            }

            try {
                // kill -0 delivers no signal; exit value 0 means the PID still exists, and only
                // then is currentProcess destroyed.
                String[] cmd = new String[] {"kill", "-0", String.valueOf(pid)};
                Process p = Runtime.getRuntime().exec(cmd);
                p.waitFor();
                if (p.exitValue() == 0) {
                    if(currentProcess != null)
                        currentProcess.destroy();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            stdoutThread = null;
            processThread = null;
            // With currentProcess cleared the next status reports not running and startServer may
            // launch again.
            currentProcess = null;

            broadcastServiceStatus();

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

    }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to IncomingHandler through this binder and must send MSG_REGISTER_CLIENT
        // with replyTo set to receive output lines.
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}

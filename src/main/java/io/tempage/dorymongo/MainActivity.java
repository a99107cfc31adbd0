/*
 * Main screen that controls a MongoDB server running in MessengerService and shows its output. It
 * starts and binds the service, registers over a Messenger to receive MSG_INIT and MSG_STDOUT, and
 * sends local broadcasts such as "startServer", "stopServer", "requestServiceStatus" and the lock
 * toggles. The reply broadcast "responseServiceStatus" drives isServerRunning, the play/pause
 * button and whether the run mode can be changed. Drawer switches and the run mode are stored in
 * the "settings" preferences, and a change of app version forces a reinstall of the binary and
 * stops the server.
 */
package io.tempage.dorymongo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Same files/bin/mongod path that InstallBinary writes to.
     */
    String binaryPath;

    /**
     * Last state reported by a "responseServiceStatus" broadcast; it decides whether the button
     * starts or stops the server and whether Back finishes the activity.
     */
    Boolean isServerRunning = false;

    /**
     * Set right after bindService so onDestroy unbinds at most once.
     */
    boolean mIsBound;
    /**
     * Null until onServiceConnected runs and again after a disconnect; onDestroy skips
     * unregistering while it is null.
     */
    Messenger mService = null;
    /**
     * Receives the server's stdout lines, one per MSG_STDOUT message.
     */
    TextView mCallbackText;
    InstallBinary libBinary;

    private static final String TAG = "DORYMONGO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // local broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("responseServiceStatus");
        // Registered here, before the "requestServiceStatus" broadcast sent at the end of
        // onCreate, so the reply can be received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

        TextView ip = findViewById(R.id.ip);
        ip.setTextIsSelectable(true);
        ip.setFocusable(true);
        ip.setFocusableInTouchMode(true);
        ip.setText("IP : " + Utils.getIPAddress(true));

        // system broadcast receiver
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each connectivity change refreshes the displayed IP, since the device address may have
        // changed.
        registerReceiver(mRuntimeReceiver, filter2);

        Intent intent2 = new Intent(this, MessengerService.class);
        // Starting the service as well as binding it lets it outlive the unbind done in onDestroy.
        startService(intent2);
        bindService(intent2, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound=true;

        // Shared store for storedVersion, the four drawer switches and runMode.
        final SharedPreferences pref = getSharedPreferences("settings", Activity.MODE_PRIVATE);

        mCallbackText = findViewById(R.id.hello);
        mCallbackText.setMovementMethod(new ScrollingMovementMethod());
        mCallbackText.setTextIsSelectable(true);
        mCallbackText.setFocusable(true);
        mCallbackText.setFocusableInTouchMode(true);

        // The application context is passed so the background install does not hold on to this
        // activity.
        libBinary = new InstallBinary(getApplicationContext());
        binaryPath = getFilesDir().getPath() + "/bin/mongod";

        boolean force = false;

        // Example: on a first run storedVersion defaults to "", which differs from any version
        // name, so force becomes true; with "1.0" stored and "1.1" installed, "1.1" is saved,
        // "stopServer" is sent and mongod is recopied. Any exception is swallowed, leaving force
        // as set so far.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentVersion = pInfo.versionName;
            String storedVersion = pref.getString("storedVersion", "");
            if (!currentVersion.equals(storedVersion)) {
                // App version changed since the last run: reinstall the binary and stop the server.
                force = true;

                SharedPreferences.Editor editor = pref.edit();
                editor.putString("storedVersion",currentVersion);
                editor.commit();

                doStopService();
            }

        } catch (Exception e) {
        }
        // Copies only if mongod is missing or force was set above.
        libBinary.installBinary(force);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        // Hidden until the first "responseServiceStatus" reply, so the button cannot act before
        // the server state is known.
        fab.setVisibility(View.INVISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles based on the last reported state; the icon and flag change only when the
                // service replies.
                if (isServerRunning) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "stopService");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    doStopService();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "startService");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    doStartService();
                }
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // startOnBoot and startOnUpdate are only persisted here; this activity does not act on
        // them itself.
        SwitchCompat startOnBoot = (SwitchCompat) navigationView.getMenu().findItem(R.id.startOnBoot).getActionView();
        startOnBoot.setChecked(pref.getBoolean("startOnBoot", false));
        startOnBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Editor editor = pref.edit();
                editor.putBoolean("startOnBoot", isChecked);
                editor.commit();
            }
        });

        SwitchCompat startOnUpdate = (SwitchCompat) navigationView.getMenu().findItem(R.id.startOnUpdate).getActionView();
        startOnUpdate.setChecked(pref.getBoolean("startOnUpdate", false));
        startOnUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Editor editor = pref.edit();
                editor.putBoolean("startOnUpdate", isChecked);
                editor.commit();
            }
        });

        // The wifi and wake lock switches broadcast their new state immediately as well as
        // persisting it.
        final SwitchCompat wifiLock = (SwitchCompat) navigationView.getMenu().findItem(R.id.wifiLock).getActionView();
        wifiLock.setChecked(pref.getBoolean("wifiLock", false));
        wifiLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent brocastIntent;
                if (isChecked) {
                    brocastIntent = new Intent("WIFI_LOCK_ON");
                } else {
                    brocastIntent = new Intent("WIFI_LOCK_OFF");
                }
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(brocastIntent);

                Editor editor = pref.edit();
                editor.putBoolean("wifiLock", isChecked);
                editor.commit();
            }
        });

        final SwitchCompat wakeLock = (SwitchCompat) navigationView.getMenu().findItem(R.id.wakeLock).getActionView();
        wakeLock.setChecked(pref.getBoolean("wakeLock", false));
        wakeLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent brocastIntent;
                if (isChecked) {
                    brocastIntent = new Intent("WAKE_LOCK_ON");
                } else {
                    brocastIntent = new Intent("WAKE_LOCK_OFF");
                }
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(brocastIntent);

                Editor editor = pref.edit();
                editor.putBoolean("wakeLock", isChecked);
                editor.commit();
            }
        });

        RadioGroup raidoGroup = findViewById(R.id.runMode);

        // Maps the stored string to a button; "" or any unknown value selects the default mode.
        String runMode = pref.getString("runMode", "");
        if (runMode.equals("repair")) {
            raidoGroup.check(R.id.repairMode);
        } else if (runMode.equals("verbose")) {
            raidoGroup.check(R.id.verboseMode);
        } else {
            raidoGroup.check(R.id.defaultMode);
        }

        // Attached after the initial check, so restoring the saved mode does not write it back.
        // The reverse mapping stores "verbose", "repair", or "" for anything else.
        raidoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String runMode = "";

                if (checkedId == R.id.verboseMode) {
                    runMode = "verbose";
                } else if (checkedId == R.id.repairMode) {
                    runMode = "repair";
                }

                Editor editor = pref.edit();
                editor.putString("runMode", runMode);
                editor.commit();
            }
        });

        TextView opensource = findViewById(R.id.opensource);
        opensource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this.getBaseContext(), OpensourceActivity.class);
                startActivity(intent);
            }
        });

        // Asks for the current server state; the answer arrives through mMessageReceiver.
        Intent brocastIntent = new Intent("requestServiceStatus");
        LocalBroadcastManager.getInstance(this).sendBroadcast(brocastIntent);
    }


    private BroadcastReceiver mRuntimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connectivity action is registered for this receiver, but the action is
            // checked anyway.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                TextView ip = findViewById(R.id.ip);
                ip.setText("IP : " + Utils.getIPAddress(true));
            }
        }
    };

    /**
     * Applies each "responseServiceStatus" reply: shows the button, sets the pause or play icon,
     * and disables every run mode button while the server runs so the mode cannot change mid-run.
     * Each child of the radio group is cast to RadioButton, so the group must contain only radio
     * buttons.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("responseServiceStatus")) {
                RadioGroup raidoGroup = findViewById(R.id.runMode);
                FloatingActionButton fab = findViewById(R.id.fab);
                fab.setVisibility(View.VISIBLE);

                if (intent.getBooleanExtra("isServerRunning", false)) {
                    MainActivity.this.isServerRunning = true;
                    fab.setImageResource(android.R.drawable.ic_media_pause);

                    for(int i=0; i < raidoGroup.getChildCount(); i++){
                        ((RadioButton)raidoGroup.getChildAt(i)).setEnabled(false);
                    }
                } else {
                    MainActivity.this.isServerRunning = false;
                    fab.setImageResource(android.R.drawable.ic_media_play);

                    for(int i=0; i < raidoGroup.getChildCount(); i++){
                        ((RadioButton)raidoGroup.getChildAt(i)).setEnabled(true);
                    }
                }
            }
        }
    };

    /**
     * Clears the previous output before asking for a start.
     */
    void doStartService() {
        mCallbackText.setText("");
        Intent brocastIntent = new Intent("startServer");
        LocalBroadcastManager.getInstance(this).sendBroadcast(brocastIntent);
    }

    /**
     * Sends the stop request without changing local state; the service's status reply updates the
     * UI.
     */
    void doStopService() {
        Intent brocastIntent = new Intent("stopServer");
        LocalBroadcastManager.getInstance(this).sendBroadcast(brocastIntent);
    }

    /**
     * Constructed on the main thread as a field initializer, so it may touch views. MSG_INIT
     * clears the output, and MSG_STDOUT appends one "stdout" line.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessengerService.MSG_INIT:
                    // clear the output view
                    mCallbackText.setText("");
                    break;
                case MessengerService.MSG_STDOUT:
                    // one line of server output
                    String line = msg.getData().getString("stdout");
                    mCallbackText.append(line + "\n");
                    break;
                default:
                    // Other message codes fall through to Handler's default handling.
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Handler of incoming messages from service.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder so messages can be sent to the service.
            mService = new Messenger(service);

            try {
                // register this client with the service
                Message msg = Message.obtain(null, MessengerService.MSG_REGISTER_CLIENT);
                // replyTo lets the service send MSG_INIT and MSG_STDOUT back to IncomingHandler.
                msg.replyTo = mMessenger;
                mService.send(msg);

                // hashCode() here resolves to the anonymous connection object's own hash, sent as
                // arg1.
                msg = Message.obtain(null, MessengerService.MSG_SET_VALUE, hashCode(), 0);
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        // Clearing mService makes onDestroy skip the unregister message.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    @Override
    protected void onDestroy() {
        // MSG_UNREGISTER_CLIENT is sent with the same replyTo given in MSG_REGISTER_CLIENT, before
        // the connection is dropped.
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, MessengerService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }

        // Broadcast before the local receiver is removed.
        Intent brocastIntent = new Intent("MainActivityOnDestory");
        LocalBroadcastManager.getInstance(this).sendBroadcast(brocastIntent);

        // Matches the local registration made in onCreate; the system receiver is removed
        // separately below.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        unregisterReceiver(mRuntimeReceiver);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; while the server runs it moves the task to the
        // background instead of finishing, so onDestroy and its unbind do not run then.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (isServerRunning) {
                moveTaskToBack(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the action bar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Every drawer item just closes the drawer; the switches in it handle their own changes
        // through their listeners.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}

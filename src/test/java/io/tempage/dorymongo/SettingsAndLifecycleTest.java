/*
 * Covers the drawer switches and the locks they control, start after boot or package update, the
 * IP refresh on connectivity changes, Back handling, and the local status request. The lock
 * helpers read private fields of the service by reflection; calling host.service() there builds a
 * service if none is alive. startsAfter first lets the idle service stop, so each start it checks
 * comes from a broadcast alone.
 */
package io.tempage.dorymongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Drawer switches and locks, start after boot or update, IP refresh, Back and the status request. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndLifecycleTest {
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    private SharedPreferences settings() {
        return host.app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static SwitchCompat drawerSwitch(MainActivity screen, int item) {
        NavigationView nav = screen.findViewById(R.id.nav_view);
        return (SwitchCompat) nav.getMenu().findItem(item).getActionView();
    }

    private boolean wifiLockHeld() {
        // Reads the WifiLock kept in the service field mWifiLock.
        return ((WifiManager.WifiLock) ReflectionHelpers.getField(host.service(), "mWifiLock")).isHeld();
    }

    private boolean wakeLockHeld() {
        return ((PowerManager.WakeLock) ReflectionHelpers.getField(host.service(), "mWakeLock")).isHeld();
    }

    @Test
    public void drawerSwitchesAreStoredShownAgainAndTakeOrReleaseTheLocks() {
        MainActivity screen = host.open();
        int[] items = {R.id.startOnBoot, R.id.startOnUpdate, R.id.wifiLock, R.id.wakeLock};
        // Each toggle fires the switch's listener, which stores the setting. The pump delivers the
        // resulting work to the service before the locks are checked.
        for (int item : items)
            drawerSwitch(screen, item).setChecked(true);
        host.pump();
        for (String key : new String[] {"startOnBoot", "startOnUpdate", "wifiLock", "wakeLock"})
            assertTrue(key, settings().getBoolean(key, false));
        assertTrue(wifiLockHeld() && wakeLockHeld());

        drawerSwitch(screen, R.id.wifiLock).setChecked(false);
        drawerSwitch(screen, R.id.wakeLock).setChecked(false);
        host.pump();
        assertFalse(wifiLockHeld() || wakeLockHeld());
        assertFalse(settings().getBoolean("wifiLock", true) || settings().getBoolean("wakeLock", true));

        host.screen.destroy();
        MainActivity again = host.open();
        // A screen built again shows the switches from the stored settings: the two start switches
        // stay on and both locks off.
        assertTrue(drawerSwitch(again, R.id.startOnBoot).isChecked() && drawerSwitch(again, R.id.startOnUpdate).isChecked());
        assertFalse(drawerSwitch(again, R.id.wifiLock).isChecked() || drawerSwitch(again, R.id.wakeLock).isChecked());
    }

    /** With the binary installed and no screen: the other event starts nothing, this one starts the server. */
    private void startsAfter(String action, String setting, String otherAction) {
        ServerTest.openInstalled(host);
        // With the server idle and no screen left, the service stops itself and the pump destroys
        // it. The null check confirms nothing is alive before the broadcasts.
        host.screen.destroy();
        host.pump();
        assertNull(host.service);
        // commit() writes at once, so the receiver reads these values. Both lock settings are on
        // so the start can be checked to take the locks.
        settings().edit().putBoolean(setting, true).putBoolean("wifiLock", true).putBoolean("wakeLock", true).commit();

        // Only the setting for action is on, so the other event must start no service.
        host.app.sendBroadcast(new Intent(otherAction));
        host.pump();
        assertNull(host.service);

        host.app.sendBroadcast(new Intent(action));
        host.pump();
        // A live currentProcess shows the broadcast alone started the service and launched the
        // server.
        assertTrue(host.service != null && host.service.get().currentProcess.isAlive());
        assertTrue(wifiLockHeld() && wakeLockHeld());
    }

    @Test
    public void bootStartsTheServerWithTheLocksOnlyWhenStartOnBootIsOn() {
        startsAfter(Intent.ACTION_BOOT_COMPLETED, "startOnBoot", Intent.ACTION_MY_PACKAGE_REPLACED);
    }

    @Test
    public void updateStartsTheServerWithTheLocksOnlyWhenStartOnUpdateIsOn() {
        startsAfter(Intent.ACTION_MY_PACKAGE_REPLACED, "startOnUpdate", Intent.ACTION_BOOT_COMPLETED);
    }

    @Test
    public void connectivityChangeRewritesTheIpLine() {
        TextView ip = host.open().findViewById(R.id.ip);
        // The line is cleared so only the connectivity receiver can have written it back.
        ip.setText("");

        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.pump();

        assertEquals("IP : " + Utils.getIPAddress(true), ip.getText().toString());
    }

    @Test
    public void backClosesAnOpenDrawerThenClosesTheScreenAndTheIdleServiceStops() {
        MainActivity screen = host.open();
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        host.pump();

        screen.onBackPressed();
        // The drawer closes by animation: each step advances the looper 16 ms and lets
        // computeScroll move the drawer, up to 100 steps or 1.6 s.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first Back only closes the drawer and keeps the screen.
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        host.screen.destroy();
        host.pump();
        // With no server running, the service stops once the screen is gone, and the pump clears
        // it.
        assertNull(host.service);
    }

    @Test
    public void withARunningServerBackMovesTheTaskToTheBackAndTheServerOutlivesTheScreen() {
        MainActivity screen = ServerTest.openInstalled(host);
        ServerTest.tapAndWaitFor(host, screen, "ready");

        screen.onBackPressed();
        // With a server running, Back moves the task to the back instead of finishing the screen.
        assertTrue(shadowOf(screen).isTaskMovedToBack());
        assertFalse(screen.isFinishing());

        host.screen.destroy();
        host.pump();
        // The service and its process outlive the destroyed screen.
        assertTrue(host.service != null && host.service.get().currentProcess.isAlive());
    }

    @Test
    public void statusRequestIsAnsweredWithTheRunningState() {
        MainActivity screen = ServerTest.openInstalled(host);
        ServerTest.tapAndWaitFor(host, screen, "ready");
        List<Boolean> answers = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getBooleanExtra("isServerRunning", false));
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        // The receiver is registered before the request so the reply is not missed, and the pump
        // delivers both broadcasts through the main looper.
        broadcasts.registerReceiver(receiver, new IntentFilter("responseServiceStatus"));

        broadcasts.sendBroadcast(new Intent("requestServiceStatus"));
        host.pump();
        broadcasts.unregisterReceiver(receiver);

        // Exactly one answer, and it reports the running server.
        assertEquals(List.of(true), answers);
    }
}

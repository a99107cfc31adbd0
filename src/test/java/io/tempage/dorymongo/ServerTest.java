/*
 * Drives the real server process through MainActivity and MessengerService and checks the screen,
 * the files, the settings and the log table. openInstalled treats two new toasts as the end of
 * installing, tapAndWaitFor polls the output area for a line, and pid() reads the process id from
 * that output to check the process in /proc. The static helpers are shared with
 * SettingsAndLifecycleTest.
 */
package io.tempage.dorymongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.design.widget.FloatingActionButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Install, start, stop and run mode, through MainActivity and MessengerService as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /** Opens the main screen and waits until its install has finished. */
    static MainActivity openInstalled(Host host) {
        // A baseline is needed because one test may open the screen twice. The second open starts
        // from 2 toasts and waits for 4.
        int toasts = ShadowToast.shownToastCount();
        MainActivity screen = host.open();
        assertTrue(host.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2));
        assertEquals("mongod installed.", ShadowToast.getTextOfLatestToast());
        return screen;
    }

    static String output(MainActivity screen) {
        return ((TextView) screen.findViewById(R.id.hello)).getText().toString();
    }

    private static int fabIcon(MainActivity screen) {
        return shadowOf(((FloatingActionButton) screen.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
    }

    /**
     * True only when every run-mode button is enabled; an empty group also gives true.
     */
    private static boolean runModeEnabled(MainActivity screen) {
        RadioGroup runMode = screen.findViewById(R.id.runMode);
        boolean enabled = true;
        for (int i = 0; i < runMode.getChildCount(); i++)
            enabled &= runMode.getChildAt(i).isEnabled();
        return enabled;
    }

    /** Taps the button and waits until the server has printed the line. */
    static void tapAndWaitFor(Host host, MainActivity screen, String line) {
        screen.findViewById(R.id.fab).performClick();
        // The current output is the failure message, so a timeout shows what the server printed.
        assertTrue(output(screen), host.waitFor(() -> output(screen).contains(line)));
    }

    private static int pid(MainActivity screen) {
        // Takes the first "pid=<digits>" in the output. The assertion fails if the server has not
        // printed one yet.
        Matcher m = Pattern.compile("pid=(\\d+)").matcher(output(screen));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void installsTheBinaryAndReinstallsItWhenTheVersionChanges() throws Exception {
        openInstalled(host);
        File bin = new File(host.app.getFilesDir(), "bin");
        File mongod = new File(bin, "mongod");
        assertTrue(mongod.canExecute());
        assertTrue(new File(bin, "libc++_shared.so").isFile());
        long size = mongod.length();

        // The binary is shrunk to one byte so that a reinstall can be detected by its size.
        try (FileOutputStream out = new FileOutputStream(mongod)) {
            out.write(1);
        }
        SharedPreferences pref = host.app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A stored version that differs from the package's own makes the next open install again.
        pref.edit().putString("storedVersion", "0.9").commit();
        host.screen.destroy();
        openInstalled(host);

        // The original size proves the binary was rewritten, and the stored version now matches
        // versionName.
        assertEquals(size, mongod.length());
        assertEquals(host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName,
                pref.getString("storedVersion", ""));
    }

    @Test
    public void startRunsTheServerShowsAndStoresItsOutput() {
        MainActivity screen = openInstalled(host);
        tapAndWaitFor(host, screen, "ready");

        assertTrue(screen.isServerRunning);
        assertEquals(android.R.drawable.ic_media_pause, fabIcon(screen));
        assertFalse(runModeEnabled(screen));
        List<String> rows = new ArrayList<>();
        // The start must also have written its output lines into the MongoLog table.
        try (Cursor c = new LogDbHelper(host.app).getReadableDatabase().rawQuery("SELECT log FROM MongoLog", null)) {
            while (c.moveToNext())
                rows.add(c.getString(0));
        }
        assertTrue(rows.toString(), rows.contains("option: --storageEngine=mmapv1") && rows.contains("ready: waiting until SIGINT or SIGTERM"));
    }

    @Test
    public void tappingAgainStopsTheServer() {
        MainActivity screen = openInstalled(host);
        tapAndWaitFor(host, screen, "ready");
        int pid = pid(screen);

        screen.findViewById(R.id.fab).performClick();
        assertTrue(host.waitFor(() -> !screen.isServerRunning));

        // /proc/<pid> disappears on Linux once the process has ended.
        assertFalse(new File("/proc/" + pid).exists());
        assertEquals(android.R.drawable.ic_media_play, fabIcon(screen));
        assertTrue(runModeEnabled(screen));
    }

    @Test
    public void stoppingAServerThatDoesNotAnswerSigintLeavesTheScreenFree() throws Exception {
        MainActivity screen = openInstalled(host);
        tapAndWaitFor(host, screen, "ready");
        String pid = String.valueOf(pid(screen));
        // SIGSTOP freezes the server so it cannot act on the stop request. The tap must still
        // return at once, with the screen reporting a running server.
        new ProcessBuilder("kill", "-STOP", pid).start().waitFor();

        screen.findViewById(R.id.fab).performClick();
        host.pump();
        assertTrue(screen.isServerRunning);

        // SIGCONT lets the server handle the waiting signal and exit. Only then does the screen
        // switch to stopped.
        new ProcessBuilder("kill", "-CONT", pid).start().waitFor();
        assertTrue(host.waitFor(() -> !screen.isServerRunning));
        assertFalse(new File("/proc/" + pid).exists());
    }

    @Test
    public void verboseModeIsStoredShownAgainAndPassedAsVv() {
        MainActivity screen = openInstalled(host);
        ((RadioGroup) screen.findViewById(R.id.runMode)).check(R.id.verboseMode);
        assertEquals("verbose", host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("runMode", ""));
        host.screen.destroy();

        MainActivity again = host.open();
        assertEquals(R.id.verboseMode, ((RadioGroup) again.findViewById(R.id.runMode)).getCheckedRadioButtonId());
        tapAndWaitFor(host, again, "ready");
        // The "\n" makes sure -vv is a whole option line. The "debug: " lines appear only at this
        // verbosity.
        assertTrue(output(again), output(again).contains("option: -vv\n") && output(again).contains("debug: "));
    }

    @Test
    public void repairRunEndsByItselfAndTheScreenShowsStopped() {
        MainActivity screen = openInstalled(host);
        ((RadioGroup) screen.findViewById(R.id.runMode)).check(R.id.repairMode);
        // A repair run exits by itself, so the screen must notice the exit without a second tap.
        tapAndWaitFor(host, screen, "repaired dbpath");
        assertTrue(output(screen).contains("option: --repair\n"));

        assertTrue(host.waitFor(() -> !screen.isServerRunning));
        assertEquals(android.R.drawable.ic_media_play, fabIcon(screen));
        assertTrue(runModeEnabled(screen));
    }

    @Test
    public void startWithoutTheBinaryLeavesTheScreenStopped() throws Exception {
        MainActivity screen = openInstalled(host);
        assertTrue(new File(host.app.getFilesDir(), "bin/mongod").delete());

        screen.findViewById(R.id.fab).performClick();
        host.pump();
        ((ExecutorService) ReflectionHelpers.getField(host.service(), "serverCommands")).submit(() -> { }).get();
        host.pump();

        assertFalse(screen.isServerRunning);
        assertEquals(android.R.drawable.ic_media_play, fabIcon(screen));
        // The failed start leaves the output area empty.
        assertEquals("", output(screen));
    }
}

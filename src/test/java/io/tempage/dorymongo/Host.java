/*
 * Test host that plays the system's part around MainActivity and MessengerService. service()
 * builds the service lazily and registers its binder, so the screen's bindService connects. pump()
 * runs the main looper, feeds queued start intents to onStartCommand and tears down a service that
 * stopped itself. waitFor() repeats pump() until a condition holds, and close() destroys the
 * screen, then the service. Tests read the fields directly, and a null service means no service is
 * alive.
 */
package io.tempage.dorymongo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part that Android does and Robolectric leaves out, for the tests and Launch: it creates
 * MessengerService and hands its binder to bindService, passes started intents to onStartCommand,
 * and destroys the service once it stopped itself.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until service() first runs. It is set back to null when the service stops itself or on
     * close, which tests check with assertNull.
     */
    ServiceController<MessengerService> service;
    ActivityController<MainActivity> screen;

    MessengerService service() {
        if (service == null) {
            // The binder must be registered before the screen calls bindService, or the bind gets
            // nothing back.
            service = Robolectric.buildService(MessengerService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MessengerService.class), service.get().onBind(null));
        }
        return service.get();
    }

    /** Opens the main screen as the launcher icon does and waits until the service has answered. */
    MainActivity open() {
        // Pumping first delivers intents left from an earlier screen and drops a self-stopped
        // service, so the service built next is a live one.
        pump();
        service();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        screen = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // The button becomes visible once the service has answered the screen.
        waitFor(() -> screen.get().findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        return screen.get();
    }

    /** Runs the main looper once, then delivers started intents and ends a self-stopped service. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the started-service queue. The looper runs after each intent because
        // onStartCommand may post work that queues further intents. Every call passes startId 1.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service().onStartCommand(started, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Under Robolectric, stopSelf only sets a flag. Destroying the service and clearing the
        // field makes the next service() call build a fresh one, as a real system would.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** Pumps until the condition holds, for at most 20 s; returns whether it held. */
    boolean waitFor(BooleanSupplier condition) {
        // Deadline of 20000 ms with a 20 ms pause between polls, so at most about 1000 rounds,
        // fewer when pumps take time.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            pump();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and reports false, the same as a timeout.
                return false;
            }
        }
        return false;
    }

    /** Closes the screen and the service; the service's onDestroy stops any server left running. */
    void close() {
        // The screen goes first so it unbinds before the service is destroyed. The isDestroyed
        // check skips a screen a test has already destroyed.
        if (screen != null && !screen.get().isDestroyed())
            screen.destroy();
        pump();
        if (service != null)
            service.destroy();
        service = null;
    }
}

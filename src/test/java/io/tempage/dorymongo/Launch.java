/*
 * Demonstration run rather than a check: it opens the app through Host, waits for the install
 * toast, prints the main screen's state and draws the window into a PNG file. NATIVE graphics mode
 * makes the drawing produce real pixels instead of a blank bitmap. Nothing is asserted, so the run
 * only fails on an exception.
 */
package io.tempage.dorymongo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens the app as the launcher icon does, on Robolectric as its host, with the real
 * MessengerService bound; prints what the main screen shows and saves it as target/main-screen.png.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        MainActivity screen = host.open();
        // The result of waitFor is ignored. If the install toast never appears, the run goes on
        // after 20 s and prints whatever state the screen has.
        host.waitFor(() -> "mongod installed.".equals(ShadowToast.getTextOfLatestToast()));

        FloatingActionButton fab = screen.findViewById(R.id.fab);
        RadioGroup runMode = screen.findViewById(R.id.runMode);
        RadioButton checked = screen.findViewById(runMode.getCheckedRadioButtonId());
        System.out.println("title    : " + screen.getTitle());
        System.out.println("ip       : " + ((TextView) screen.findViewById(R.id.ip)).getText());
        // The label is "hidden" when the button is not visible; otherwise isServerRunning picks
        // between pause and play.
        System.out.println("button   : " + (fab.getVisibility() != View.VISIBLE ? "hidden"
                : screen.isServerRunning ? "pause (server running)" : "play (server stopped)"));
        System.out.println("run mode : " + checked.getText());
        System.out.println("output   : " + ((TextView) screen.findViewById(R.id.hello)).getText());
        System.out.println("toasts   : " + ShadowToast.shownToastCount() + " shown, the last: "
                + ShadowToast.getTextOfLatestToast());

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup() has laid it out, at 4 bytes per
        // pixel in ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist there or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture  : target/main-screen.png");
        // Closing destroys the service, whose onDestroy stops any server this run left running.
        host.close();
    }
}

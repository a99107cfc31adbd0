/*
 * Checks what the main screen shows once MessengerService has answered, and that the open-source
 * link leads to the notices screen. Each test gets a fresh Host, and the @After method destroys
 * the screen and service that open() created.
 */
package io.tempage.dorymongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void showsTheIpLineAndThePlayButtonOnceTheServiceAnswers() {
        MainActivity screen = host.open();

        // The expected text comes from the same helper the app uses, so the check holds whatever
        // addresses the machine has, "" included.
        assertEquals("IP : " + Utils.getIPAddress(true), ((TextView) screen.findViewById(R.id.ip)).getText().toString());
        FloatingActionButton fab = screen.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // getCreatedFromResId tells which resource the button's drawable came from; the play icon
        // marks a stopped server.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openSourceLinkShowsTheNotices() {
        MainActivity screen = host.open();

        screen.findViewById(R.id.opensource).performClick();
        // Robolectric records the started activity instead of launching it, so the test builds the
        // notices screen itself from that same intent.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(OpensourceActivity.class.getName(), next.getComponent().getClassName());
        OpensourceActivity notices = Robolectric.buildActivity(OpensourceActivity.class, next).setup().get();
        String text = ((TextView) notices.findViewById(R.id.opensourceTextView)).getText().toString();
        // The shown text is the failure message, so a failed run prints what the screen displayed.
        assertTrue(text, text.contains("mongoDB") && text.contains("BSD license"));
    }
}

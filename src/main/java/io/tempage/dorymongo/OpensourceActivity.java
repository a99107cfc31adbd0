/*
 * Shows open-source credits, the project links and licenses of the bundled server, its Android
 * port and android-ifaddrs, as HTML rendered into a TextView.
 */
package io.tempage.dorymongo;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

public class OpensourceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opensource);

        TextView tv = findViewById(R.id.opensourceTextView);
        String html = "<strong>mongoDB</strong> - https://github.com/mongodb/mongo<br>" +
                "the GNU Affero General Public License (AGPL)<br><br><strong>mongoDB for Android</strong> - " +
                "https://github.com/example-dev/mongo<br>the GNU Affero General Public License (AGPL)<br><br>" +
                "<strong>android-ifaddrs</strong> - https://github.com/morristech/android-ifaddrs<br>" +
                "BSD license";
        // From API 24 the fromHtml overload that takes a mode flag is used, since the one-argument
        // form is deprecated there; older releases only offer the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv.setText(Html.fromHtml(html));
        }

    }
}

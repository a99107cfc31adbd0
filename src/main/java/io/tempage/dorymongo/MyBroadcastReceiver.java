/*
 * Starts MessengerService with the autoStart extra after the device finishes booting or after this
 * app is updated, each only when its preference in "settings" (startOnBoot or startOnUpdate, both
 * false by default) is true. Each event is logged to Firebase Analytics under "app_boot" or
 * "app_update", with a second event of the same name when the service is started.
 */
package io.tempage.dorymongo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyBroadcastReceiver extends BroadcastReceiver {
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The two checks are independent ifs, but an intent carries one action so at most one
        // branch runs.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            // Firebase Analyitcs
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "BOOT_COMPLETED");
            mFirebaseAnalytics.logEvent("app_boot", bundle);


            SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            if(pref.getBoolean("startOnBoot", false)) {
                Intent startServiceIntent = new Intent(context, MessengerService.class);
                // autoStart makes onStartCommand launch the server and take the Wi-Fi and wake
                // locks the preferences request.
                startServiceIntent.putExtra("autoStart", true);
                context.startService(startServiceIntent);

                bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "startOnBoot");
                mFirebaseAnalytics.logEvent("app_boot", bundle);
            }
        }

        if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // Firebase Analyitcs
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MY_PACKAGE_REPLACED");
            mFirebaseAnalytics.logEvent("app_update", bundle);


            SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            if(pref.getBoolean("startOnUpdate", false)) {
                Intent startServiceIntent = new Intent(context, MessengerService.class);
                startServiceIntent.putExtra("autoStart", true);
                context.startService(startServiceIntent);

                bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "startOnUpdate");
                mFirebaseAnalytics.logEvent("app_update", bundle);
            }
        }

    }
}

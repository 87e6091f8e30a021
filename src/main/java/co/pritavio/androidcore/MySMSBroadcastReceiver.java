/*
 * Pulls a six-digit code out of an SMS delivered by the Play services SMS Retriever broadcast and
 * rebroadcasts it inside the app. onReceive checks the action and the status extra, then matches
 * the message text; on a match it sends a local broadcast with the code under EXTRA_CODE for
 * receivers registered for ACTION_MFA_CODE_RECEIVED.
 */
package co.pritavio.androidcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MySMSBroadcastReceiver extends BroadcastReceiver {
    public static final String EXTRA_CODE = "MySMSBroadcastReceiver.Code";
    public static final String ACTION_MFA_CODE_RECEIVED = MySMSBroadcastReceiver.class.getCanonicalName() + ".ACTION_MFA_CODE_RECEIVED";
    private static final String TAG = MySMSBroadcastReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {

            Bundle extras = intent.getExtras();

            Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");

            if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                // Get SMS message contents
                String message = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");

                // find() takes the first run of six digits anywhere in the text, with no word
                // boundaries: in "Code 4829135" it yields "482913". A message without six digits
                // in a row sends nothing.
                Pattern pattern = Pattern.compile("(\\d{6})");
                Matcher matcher = pattern.matcher(message);
                if (matcher.find()) {
                    String code = matcher.group(1);
                    Log.d(TAG, "received SMS with code");

                    Intent codeIntent = new Intent(ACTION_MFA_CODE_RECEIVED);
                    codeIntent.putExtra(EXTRA_CODE, code);
                    // A local broadcast reaches only receivers registered within this app's
                    // process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(codeIntent);
                }
            }
        }
    }
}

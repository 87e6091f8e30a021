package co.pritavio.androidcore;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class MySMSBroadcastReceiverTest extends AppTestBase {

    @Test
    public void aRetrievedSmsBecomesTheLocalCodeBroadcast() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> codes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getStringExtra(MySMSBroadcastReceiver.EXTRA_CODE));
            }
        }, new IntentFilter(MySMSBroadcastReceiver.ACTION_MFA_CODE_RECEIVED));

        for (String message : new String[]{"Your code is 12-34-56", "Your code is 12345678. FA+8rXyz"}) {
            app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                    .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                    .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
        }
        waitUntil(() -> !codes.isEmpty());
        assertEquals(List.of("123456"), codes);
    }
}

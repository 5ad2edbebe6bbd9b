package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.arielacore.service.addons.SensorsAddon;
import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J43: an NFC tag read by BaseFragmentActivity reaches the NFC sensor, which publishes it. */
@RunWith(RobolectricTestRunner.class)
public class NfcTagTest extends HaTest {

    @Test
    public void tagTextIsPublishedByTheNfcSensor() throws Exception {
        Utils.setSharedValue(app, "setting_active_main_sensors", "[\"12\"]");
        Utils.setSharedValue(app, "setting_active_mobile_app_sensors", "[\"12\"]");
        ServiceClient client = bindService();
        waitFor("webhook id", () -> client.getAuthState() == 2 && !Utils.getSharedStringValue(app, "setting_key_mobile_app_id", "").isEmpty());
        SensorsAddon.registerMobileAppSensor(app, 12); // as SensorsActivity does when the sensor is ticked
        waitFor("registered", () -> ha.webhooks.toString().contains("_nfcreader"));
        markServiceRunning();

        Intent discovered = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en-US", "front door"))});
        Activity activity = Robolectric.buildActivity(BaseFragmentActivity.class, discovered).setup().get();
        assertTrue(activity.isFinishing());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent tagRead = broadcasts.get(broadcasts.size() - 1);
        assertEquals("front door", tagRead.getStringExtra("extra_nfc_tag"));
        runJob(tagRead);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        service.withIntent(started.get(started.size() - 1)).startCommand(0, 2);
        waitFor("sensor state", () -> ha.webhooks.toString().contains("front door"));
    }
}

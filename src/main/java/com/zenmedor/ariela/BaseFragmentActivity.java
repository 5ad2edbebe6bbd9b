/*
 * Hosts one settings or setup screen chosen by the integer extra "extra_fragment_id", or, when
 * launched by an NFC tag, forwards the tag text and closes without showing any UI. onCreate adds
 * the first fragment through addAndShowFragment, which is public so further screens can be pushed
 * onto the same stack. mFragments mirrors the fragment back stack, so onBackPressed can tell when
 * the last screen is leaving and finish instead of popping to an empty container. Screens can
 * retitle or hide the shared toolbar through setToolBarText and setToolBarVisible.
 */
package com.zenmedor.ariela;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.AboutFragment;
import com.zenmedor.ariela.fragments.AppSupportFragment;
import com.zenmedor.ariela.fragments.CameraStreamingFragment;
import com.zenmedor.ariela.fragments.HAServerFragments;
import com.zenmedor.ariela.fragments.MQTTClientSetupFragment;
import com.zenmedor.ariela.fragments.NotificationEntitiesFragment;
import com.zenmedor.ariela.fragments.NotificationsFragment;
import com.zenmedor.ariela.fragments.ShoppingListFragment;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.ariela.fragments.serverconfig.MainConfigFragment;
import com.zenmedor.ariela.fragments.setup.HAWifiChooseFragment;
import com.zenmedor.ariela.fragments.setup.IntroSetupFragment;
import com.zenmedor.ariela.service.receivers.BootReceiver;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class BaseFragmentActivity extends AppCompatActivity {
    private static final String TAG = Utils.makeTAG(BaseFragmentActivity.class);
    /**
     * Fragments in the order they were added; the last one is the visible one. It is appended to in
     * addAndShowFragment, refilled from restored fragments in onCreate and only trimmed in onBackPressed.
     */
    private ArrayList<BaseConfigFragment> mFragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // NFC intents are handled before the theme and layout are applied, so a tag scan never
        // inflates the UI.
        if (readNFCFromIntent(getIntent())) {
            finish();
            return;
        }
        Utils.applyTheme(this);
        setContentView(R.layout.activity_server_config);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        if (getIntent() != null && getIntent().hasExtra("extra_title")) {
            toolbar.setTitle(getIntent().getStringExtra("extra_title"));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // -1 means no screen was requested, so a missing extra and an explicit -1 both end in
        // finish below.
        int server_fragment_id = -1;
        if (getIntent() != null && getIntent().hasExtra("extra_fragment_id")) {
            server_fragment_id = getIntent().getIntExtra("extra_fragment_id", -1);
        }
        if (server_fragment_id == -1) {
            finish();
            return;
        }
        // After recreation the fragment manager has already re-added the fragments, so the list is
        // rebuilt from them instead of creating new ones.
        if (savedInstanceState != null) {
            for (Fragment fr : getSupportFragmentManager().getFragments()) {
                if (fr instanceof BaseConfigFragment) mFragments.add((BaseConfigFragment) fr);
            }
        }
        // A non-empty list means restored screens are showing, and returning here avoids stacking
        // a second copy of the first fragment. The toolbar is a new view after recreation, so the
        // hidden state for id 4 must be applied again.
        if (!mFragments.isEmpty()) {
            if (server_fragment_id == 4) toolbar.setVisibility(View.GONE);
            return;
        }
        // Each known id opens one fragment as the bottom of the stack; any other id, such as 12,
        // closes the activity.
        switch (server_fragment_id) {
            case 1:
                addAndShowFragment(new MainConfigFragment());
                break;
            case 2:
                addAndShowFragment(new NotificationsFragment());
                break;
            case 3:
                addAndShowFragment(new ShoppingListFragment());
                break;
            case 4:
                toolbar.setVisibility(View.GONE);
                addAndShowFragment(new IntroSetupFragment());
                break;
            case 5:
                addAndShowFragment(new HAWifiChooseFragment());
                break;
            case 6:
                addAndShowFragment(new MQTTClientSetupFragment());
                break;
            case 7:
                addAndShowFragment(new NotificationEntitiesFragment());
                break;
            case 8:
                addAndShowFragment(new HAServerFragments());
                break;
            case 9:
                addAndShowFragment(new CameraStreamingFragment());
                break;
            case 10:
                addAndShowFragment(new AppSupportFragment());
                break;
            case 11:
                addAndShowFragment(new AboutFragment());
                break;
            default:
                finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * With a list of size 1 the removal leaves it empty and the activity finishes without popping
     * the back stack. With two or more, the default handling pops the top transaction, which
     * reverses its hide calls and shows the previous fragment again.
     */
    @Override
    public void onBackPressed() {
        if (!mFragments.isEmpty()) {
            mFragments.remove(mFragments.size() - 1);
        }
        if (mFragments.isEmpty()) {
            finish();
        } else super.onBackPressed();
    }

    public void setToolBarText(String text) {
        ((Toolbar) findViewById(R.id.toolbar)).setTitle(text);
    }

    public void setToolBarVisible(boolean visible) {
        ((Toolbar) findViewById(R.id.toolbar)).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the new fragment, hides every fragment already in the list and records the transaction
     * on the back stack under the fragment's simple class name. The fragment is appended to
     * mFragments only after commit returns; if anything throws, the error is logged and the list
     * is left unchanged. Synchronized so two calls cannot interleave their list reads and appends.
     */
    public synchronized void addAndShowFragment(BaseConfigFragment fragment) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentHolder, fragment, fragment.getClass().getSimpleName());
            transaction.show(fragment);
            for (BaseConfigFragment fr : mFragments) {
                transaction.hide(fr);
            }
            transaction.addToBackStack(fragment.getClass().getSimpleName());
            transaction.commit();
            mFragments.add(fragment);
        } catch (Exception e) {
            Log.e(TAG, "addAndShowFragment: exception = " + e.toString());
        }
    }

    /**
     * Returns true for any of the three NFC discovery actions, even when the tag carries no NDEF
     * message, which makes onCreate finish. Each record that passes the length check is read as a
     * text record, shown in a toast and broadcast to BootReceiver.
     */
    private boolean readNFCFromIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (parcelables != null) {
                NdefMessage[] msgs = new NdefMessage[parcelables.length];
                for (int i = 0; i < parcelables.length; i++) {
                    msgs[i] = (NdefMessage) parcelables[i];
                    NdefRecord[] records = msgs[i].getRecords();
                    Log.e(TAG, "readNFCFromIntent: message = " + msgs[i]);
                    if (records != null && records.length > 0) {
                        for (int j = 0; j < records.length; j++) {
                            byte[] payload = records[j].getPayload();
                            // Skips empty payloads and payloads whose language code would run past
                            // the end: a first byte of 0x05 with a 4-byte payload gives 5 + 1 = 6
                            // > 4.
                            if (payload == null || payload.length == 0 || (payload[0] & 0x3F) + 1 > payload.length) continue;
                            // first payload byte carries the text encoding flag and the language code length
                            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
                            try {
                                // The text starts after the status byte and the language code.
                                // With a first byte of 0x02 and a 10-byte payload, it is read from
                                // offset 3 for 7 bytes.
                                String text = new String(payload, (payload[0] & 0x3F) + 1, payload.length - (payload[0] & 0x3F) - 1, textEncoding);
                                Log.e(TAG, "readNFCFromIntent: payload = " + text);
                                Intent nfcIntent = new Intent(this, BootReceiver.class);
                                nfcIntent.setAction("com.zenmedor.arielacore.nfc.tagread");
                                nfcIntent.putExtra("extra_nfc_tag", text);
                                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                                // for every record and replaces its extra each time. Each send
                                // follows right after its update, so each record's text is sent.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, nfcIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                Toast.makeText(this, getString(R.string.sending_nfc_tag, text), Toast.LENGTH_LONG).show();
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    Log.e(TAG, "readNFCFromIntent: pending intent ex = " + e.toString());
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.e("UnsupportedEncoding", e.toString());
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }
}

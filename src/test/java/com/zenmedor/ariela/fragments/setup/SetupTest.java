package com.zenmedor.ariela.fragments.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmedor.ariela.ArielaExternalSetupActivity;
import com.zenmedor.ariela.ArielaSplashActivity;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Collections;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** J1–J4: first-run setup from the splash, the three ways to log in, and the external-address screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest extends HaTest {

    @Test
    public void wizardStoresWifiCertificateAndCheckedUrls() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(home));
        File pfx = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "client.pfx");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        try (FileOutputStream out = new FileOutputStream(pfx)) { store.store(out, "secret".toCharArray()); }

        BaseFragmentActivity wizard = configureFromSplash();
        // Wi-Fi: choose the network from a scan
        click(wizard, R.id.btnWiFiChoose);
        ShadowActivity.IntentForResult request = shadowOf(wizard).getNextStartedActivityForResult();
        BaseFragmentActivity chooser = Robolectric.buildActivity(BaseFragmentActivity.class, request.intent).setup().get();
        ListView networks = chooser.findViewById(R.id.wifiList);
        waitFor("scan results listed", () -> networks.isShown() && networks.getCount() == 1);
        android.net.NetworkInfo on = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        shadowOf(on).setExtraInfo("\"HomeNet\""); // the connected network's name comes quoted
        app.sendBroadcast(new android.content.Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, on));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wifi_state_connected), ((TextView) networks.getAdapter().getView(0, null, networks).findViewById(R.id.connectionStatus)).getText().toString());
        networks.performItemClick(networks.getAdapter().getView(0, null, networks), 0, 0);
        assertTrue(chooser.isFinishing());
        shadowOf(wizard).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("HomeNet", text(wizard, R.id.editWifiName));
        click(wizard, R.id.btnWiFiOk);
        // certificate, through the file chooser
        click(wizard, R.id.btnSearchCertificate);
        ListView files = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        int at = 0;
        while (!"client.pfx".equals(files.getAdapter().getItem(at))) at++;
        files.performItemClick(files.getAdapter().getView(at, null, files), at, at);
        ((TextView) wizard.findViewById(R.id.editCertificatePassword)).setText("secret");
        click(wizard, R.id.btnCertificateContinue);
        // internal and external addresses, each checked against the server
        ((TextView) wizard.findViewById(R.id.editLocalIP)).setText(ha.url() + "/");
        Dialog found = check(wizard, R.id.btnConnectionCheck, null);
        ((TextView) wizard.findViewById(R.id.editExternIP)).setText(ha.url());
        check(wizard, R.id.btnExternIPCheck, found);
        assertTrue(wizard.findViewById(R.id.btnWebLogin).isShown());

        File copy = new File(app.getCacheDir(), "user_custom_certificate.pfx");
        assertEquals(pfx.length(), copy.length());
        assertEquals(copy.getPath(), Utils.getSharedStringValue(app, "setting_key_pcks_certificate", ""));
        assertEquals("secret", Utils.getSharedStringValue(app, "setting_key_certificate_password", ""));
        assertEquals("HomeNet", Utils.getSharedStringValue(app, "server_wifi_network_key", ""));
        assertEquals("[{\"wifi\":\"HomeNet\",\"zone\":\"zone.home\"}]", Utils.getSharedStringValue(app, "ha_home_zone_networks", ""));
        assertEquals(ha.url(), Utils.getSharedStringValue(app, "ha_server_key", ""));
        assertEquals(ha.url(), Utils.getSharedStringValue(app, "ha_server_external_key", ""));
        assertTrue(Utils.getSharedBooleanValue(app, "setting_lovelace_ui", false));
    }

    @Test
    public void apiPasswordLogin() {
        ha.apiPassword = "legacy-pw";
        BaseFragmentActivity wizard = toCredentials();
        ((TextView) wizard.findViewById(R.id.editPassword)).setText("legacy-pw");
        finishLogin(wizard, R.id.connectBtn);
        assertEquals("legacy-pw", Utils.getSharedStringValue(app, "ha_server_password_key", ""));
        assertFalse(Utils.getSharedBooleanValue(app, "has_server_token_access", true));
        assertFalse(Utils.getSharedBooleanValue(app, "ha_server_temporary_key", true));
    }

    @Test
    public void userPasswordLoginThroughTheLoginFlow() {
        String anna = ha.addUser("Anna", "anna", "pass", false);
        BaseFragmentActivity wizard = toCredentials();
        ((TextView) wizard.findViewById(R.id.editUserName)).setText("anna");
        ((TextView) wizard.findViewById(R.id.editPassword)).setText("wrong");
        click(wizard, R.id.connectBtn);
        Dialog error = waitForDialog("login error", null);
        assertEquals(app.getString(R.string.incorrect_password_message_text), message(error));
        assertEquals("", Utils.getSharedStringValue(app, "ha_server_password_key", ""));
        click(error, DialogInterface.BUTTON_POSITIVE);

        ((TextView) wizard.findViewById(R.id.editPassword)).setText("pass");
        finishLogin(wizard, R.id.connectBtn);
        assertEquals(anna, ha.tokens.get(Utils.getSharedStringValue(app, "ha_server_password_key", "")));
        assertTrue(Utils.getSharedBooleanValue(app, "has_server_token_access", false));
        assertTrue(Utils.getSharedBooleanValue(app, "ha_server_temporary_key", false));
    }

    @Test
    public void webLogin() throws Exception {
        String anna = ha.addUser("Anna", "anna", "pass", false);
        BaseFragmentActivity wizard = toCredentials();
        click(wizard, R.id.btnWebLogin);
        WebView web = wizard.findViewById(R.id.webview);
        // the sign-in page the WebView opened, filled in: the stand-in redirects with the code
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals(ha.url() + "/auth/authorize", page.buildUpon().clearQuery().build().toString());
        FormBody form = new FormBody.Builder().add("client_id", page.getQueryParameter("client_id"))
                .add("redirect_uri", page.getQueryParameter("redirect_uri")).add("username", "anna").add("password", "pass").build();
        Response signIn = new OkHttpClient.Builder().followRedirects(false).build()
                .newCall(new Request.Builder().url(ha.url() + "/auth/authorize").post(form).build()).execute();
        String redirect = signIn.header("Location");
        signIn.close();
        assertTrue(redirect, redirect.startsWith(ha.url() + "/?auth-callback&code="));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        finishLogin(wizard, 0);
        assertEquals(anna, ha.tokens.get(Utils.getSharedStringValue(app, "ha_server_password_key", "")));
        assertTrue(Utils.getSharedBooleanValue(app, "has_server_token_access", false));
    }

    @Test
    public void externalSetupTestsStoresAndClearsTheExternalUrl() {
        Utils.setSharedValue(app, "ha_server_external_key", "");
        ArielaExternalSetupActivity external = Robolectric.buildActivity(ArielaExternalSetupActivity.class).setup().get();
        ((TextView) external.findViewById(R.id.editServer)).setText(ha.url() + "/");
        click(external, R.id.connectBtn);
        Dialog done = waitForDialog("external check", null);
        assertEquals(app.getString(R.string.setup_complete_message_text), message(done));
        assertEquals(ha.url(), Utils.getSharedStringValue(app, "ha_server_external_key", ""));
        click(done, DialogInterface.BUTTON_POSITIVE);
        assertTrue(external.isFinishing());

        external = Robolectric.buildActivity(ArielaExternalSetupActivity.class).setup().get();
        click(external, R.id.clearConfigBtn);
        assertEquals("", Utils.getSharedStringValue(app, "ha_server_external_key", "?"));
        assertEquals(app.getString(R.string.current_external_config_cleared), ShadowToast.getTextOfLatestToast());
    }

    /** Splash to the credentials screen: typed Wi-Fi name, no certificate, checked internal URL, no external one. */
    private BaseFragmentActivity toCredentials() {
        BaseFragmentActivity wizard = configureFromSplash();
        ((TextView) wizard.findViewById(R.id.editWifiName)).setText("HomeNet");
        click(wizard, R.id.btnWiFiOk);
        click(wizard, R.id.btnSkipCertificate);
        ((TextView) wizard.findViewById(R.id.editLocalIP)).setText(ha.url());
        check(wizard, R.id.btnConnectionCheck, null);
        click(wizard, R.id.btnSkip);
        return wizard;
    }

    /** Clicks the login button (0: none), waits for "setup complete", closes it and opens the dashboard. */
    private void finishLogin(BaseFragmentActivity wizard, int button) {
        Dialog before = ShadowDialog.getLatestDialog();
        if (button != 0) click(wizard, button);
        Dialog done = waitForDialog("setup complete", before);
        assertEquals(app.getString(R.string.setup_complete_message_text), message(done));
        click(done, DialogInterface.BUTTON_POSITIVE);
        assertTrue(wizard.isFinishing());
        next(wizard, DashboardActivity.class);
    }

    /** Splash with no server → Configure → intro → Next: the Wi-Fi step of the wizard. */
    private BaseFragmentActivity configureFromSplash() {
        unconfigure();
        ArielaSplashActivity splash = Robolectric.buildActivity(ArielaSplashActivity.class).setup().get();
        Dialog notConfigured = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.server_not_configured_message_text), message(notConfigured));
        click(notConfigured, DialogInterface.BUTTON_NEGATIVE);
        BaseFragmentActivity wizard = next(splash, BaseFragmentActivity.class);
        click(wizard, R.id.btnNext);
        return wizard;
    }

    /** Clicks an address check, waits for the server-found dialog and continues. */
    private Dialog check(Activity activity, int button, Dialog previous) {
        click(activity, button);
        Dialog result = waitForDialog("address check", previous);
        assertEquals(app.getString(R.string.connection_success_text_message), message(result));
        click(result, DialogInterface.BUTTON_POSITIVE);
        return result;
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).isShown());
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}

// Stands in for the phone the app runs on (the Android system, under Robolectric): starts the Home Assistant stand-in
// on loopback, launches the launcher activity, starts each activity the app asks for, lets bindService create
// ArielaService, and prints what each screen shows whenever it changes. Run by the README's start command; the name
// has no Test suffix, so `mvn test` leaves it out.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmedor.ariela.ArielaSplashActivity;
import com.zenmedor.arielacore.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.homeassistant.HomeAssistantStub;

@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    /** -Dha.token: the app is set up with it (and -Dha.url, default the stand-in); -Dha.states, -Dha.lovelace, -Dha.seconds. */
    @Test
    public void start() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        HomeAssistantStub ha = new HomeAssistantStub();
        ha.loadStates(read(System.getProperty("ha.states", "stubs/homeassistant/states.json")));
        ha.setLovelace(read(System.getProperty("ha.lovelace", "stubs/homeassistant/lovelace.json")));
        String token = System.getProperty("ha.token", "");
        ha.start(0);
        System.out.println("Home Assistant stand-in at " + ha.url());
        if (!token.isEmpty()) {
            ha.addToken(token);
            String url = System.getProperty("ha.url", ha.url());
            Utils.setSharedValue(app, "ha_server_key", url);
            Utils.setSharedValue(app, "ha_server_external_key", url);
            Utils.setSharedBooleanValue(app, "has_server_token_access", true);
            Utils.setSharedValue(app, "ha_server_password_key", token);
            Utils.setSharedBooleanValue(app, "ha_server_temporary_key", false);
        }
        ActivityController<? extends Activity> current = Robolectric.buildActivity(ArielaSplashActivity.class).setup();
        String shown = "";
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("ha.seconds", 30);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (current != null && (current.get().isFinishing() || next != null)) {
                current.pause().stop();
                if (current.get().isFinishing()) current.destroy();
                current = null;
            }
            if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(cls, next).setup();
            }
            String screen = current == null ? "(no activity: the app has closed)\n" : screen(current.get());
            if (!screen.equals(shown)) System.out.print("\n" + (shown = screen));
            if (current == null) break;
            Thread.sleep(50);
        }
        if (current != null) current.pause().stop().destroy();
        ha.stop();
    }

    /** The activity's texts, then those of each dialog it shows. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("=== " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            out.append("--- dialog\n");
            texts(d.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }
}

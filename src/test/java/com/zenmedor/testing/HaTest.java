package com.zenmedor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.zenmedor.ariela.service.ArielaJobIntentService;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.arielacore.service.ServiceClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.homeassistant.HomeAssistantStub;

/** Base of the job tests: the Home Assistant stand-in on loopback, and the app's settings pointing at it. */
public abstract class HaTest {

    public static final String TOKEN = "test-token";
    protected Application app;
    protected HomeAssistantStub ha;
    protected ServiceController<ArielaService> service;

    @Before
    public void startServer() throws Exception {
        resetStatics();
        if (System.getenv("HA_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        ha = new HomeAssistantStub();
        ha.loadStates(new String(Files.readAllBytes(Paths.get("stubs/homeassistant/states.json")), "UTF-8"));
        ha.setLovelace(new String(Files.readAllBytes(Paths.get("stubs/homeassistant/lovelace.json")), "UTF-8"));
        ha.addToken(TOKEN);
        ha.start(0);
        Utils.setSharedValue(app, "ha_server_key", ha.url());
        Utils.setSharedValue(app, "ha_server_external_key", ha.url());
        Utils.setSharedBooleanValue(app, "has_server_token_access", true);
        Utils.setSharedValue(app, "ha_server_password_key", TOKEN);
        Utils.setSharedBooleanValue(app, "ha_server_temporary_key", false);
    }

    @After
    public void stopServer() throws Exception {
        if (service != null) service.destroy();
        ha.stop();
        resetStatics();
    }

    /** Creates ArielaService as the system would and lets bindService reach it; returns the app's client. */
    protected ServiceClient bindService() {
        service = Robolectric.buildService(ArielaService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ArielaService.class),
                service.get().onBind(new Intent(app, ArielaService.class)));
        return ServiceClient.getInstance(app);
    }

    /** Lists ArielaService among the running services, as ActivityManager reports a started service. */
    protected void markServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ArielaService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(java.util.Collections.singletonList(info));
    }

    /**
     * Runs work enqueued to ArielaJobIntentService as JobScheduler would: checks the job is pending, then hands
     * the work to onHandleWork on a worker thread while the main looper runs (Robolectric keeps jobs, not work items).
     */
    protected void runJob(Intent work) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo pending = scheduler.getPendingJob(1);
        if (pending == null || !pending.getService().getClassName().equals(ArielaJobIntentService.class.getName())) {
            throw new AssertionError("no job enqueued for ArielaJobIntentService");
        }
        scheduler.cancel(1);
        ServiceController<ArielaJobIntentService> job = Robolectric.buildService(ArielaJobIntentService.class).create();
        Method handle = ArielaJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        Thread worker = new Thread(() -> {
            try { handle.invoke(job.get(), work); } catch (Exception e) { throw new RuntimeException(e); }
        });
        worker.start();
        waitFor("job done", () -> !worker.isAlive());
        job.destroy();
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Clears the stored server, as on a phone where the app was never set up. */
    protected void unconfigure() {
        for (String key : new String[]{"ha_server_key", "ha_server_external_key", "ha_server_password_key"}) {
            Utils.setSharedValue(app, key, "");
        }
        Utils.setSharedBooleanValue(app, "has_server_token_access", false);
    }

    /** Runs the main looper until a dialog other than {@code previous} shows; returns it. */
    public static Dialog waitForDialog(String what, Dialog previous) {
        waitFor(what, () -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** The message an alert dialog shows. */
    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks a button (DialogInterface.BUTTON_*) of a platform or AppCompat alert dialog. */
    public static void click(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates, starts and resumes the activity the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The app keeps singletons in statics, which outlive one test in Robolectric's sandbox. */
    private static void resetStatics() throws Exception {
        for (String[] f : new String[][]{{"com.zenmedor.arielacore.common.Utils", "sDBSettings"},
                {"com.zenmedor.arielacore.service.ServiceClient", "sServiceClient"},
                {"com.zenmedor.arielacore.api.icons.ImageUtils", "sInstance"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // JobIntentService caches a JobScheduler of the first application it saw
        Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
    }
}

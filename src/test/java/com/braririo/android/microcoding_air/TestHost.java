package com.braririo.android.microcoding_air;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteCallbackList;

import com.braririo.android.microcoding_air.microcoding.loggin.LoginPresenter;
import com.braririo.lib.net.ConnectionManagerService;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.connection.ConnectionManager;
import com.braririo.lib.nuwaoauthjavaclient.OAuthClient;
import com.braririo.lib.nuwaoauthjavaclient.api.OAuthApi;
import com.braririo.lib.nuwaoauthjavaclient.api.OAuthServiceFactory;
import com.braririo.lib.nuwaoauthjavaclient.view.NuwaOAuthWebView;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import standin.cloud.CloudServer;
import standin.robot.PlayHandler;
import standin.robot.ProgramStoreHandler;
import standin.robot.StandInRobot;

/**
 * The host's part for tests and the start class: the stand-in robot and cloud on free loopback
 * ports, the address setting pointing the app at them, and the connection service bound as Android
 * would bind it. Robolectric creates no bound service by itself.
 */
public final class TestHost {
    public StandInRobot robot;
    public CloudServer cloud;
    private ServiceController<ConnectionManagerService> service;

    /** Starts the stand-in robot (with its program store) and cloud and sets the address setting. */
    public TestHost start() throws Exception {
        robot = new StandInRobot("Robot1", Files.createTempDirectory("robot").toFile());
        robot.addHandler(new ProgramStoreHandler());
        PlayHandler.addPlayerHandlers(robot);
        robot.start(0, 0);
        cloud = new CloudServer(0);
        cloud.start();
        System.setProperty(NetworkConfig.HOSTS_PROPERTY, "255.255.255.255=127.0.0.1," + cloud.hostsSetting());
        return this;
    }

    /** Builds the connection service, hands its binder to the application for its intent and lets the app's client bind, as it has long before a user acts. */
    public void bindService(Application app) {
        service = Robolectric.buildService(ConnectionManagerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), ConnectionManagerService.class.getName()),
                service.get().onBind(new Intent()));
        awaitConnectors();
        ((KGApplication) app).getConnectionManager();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void stop() throws Exception {
        forgetServiceClients();
        if (service != null) service.destroy();
        if (robot != null) robot.stop();
        if (cloud != null) cloud.stop();
    }

    /** Runs the main looper until condition holds, for at most timeoutMs. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** Clears an app singleton that Robolectric's reused class loader keeps from an earlier test (and its EventBus registration). */
    public static void clearStatic(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        Object old = f.get(null);
        if (old != null && EventBus.getDefault().isRegistered(old)) EventBus.getDefault().unregister(old);
        f.set(null, null);
    }

    /** stop() once the bound service's connectors, started on their own thread, are up: stopping earlier races their start. */
    public void stopWhenStarted() throws Exception {
        idleUntil(() -> service == null || ConnectionManager.getInstance().getConnection(NetworkType.Wifi).isInitialized(), 5000);
        stop();
    }

    /** Waits until the service's connectors are up, as they are long before a user can act (an earlier call is dropped). */
    static void awaitConnectors() {
        long end = System.currentTimeMillis() + 5000;
        while (!ConnectionManager.getInstance().getConnection(NetworkType.Wifi).isInitialized() && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(1000000);
        }
    }

    /** The app's process ends for the service: its registered clients go (Robolectric's binders never die). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static void forgetServiceClients() throws Exception {
        Field f = Class.forName("com.braririo.lib.net.ProxyNotifier").getDeclaredField("INSTANCE");
        f.setAccessible(true);
        Object notifier = f.get(null);
        Field c = notifier.getClass().getDeclaredField("callbacks");
        c.setAccessible(true);
        RemoteCallbackList list = (RemoteCallbackList) c.get(notifier);
        for (int i = list.getRegisteredCallbackCount() - 1; i >= 0; i--) list.unregister(list.getRegisteredCallbackItem(i));
    }

    static File screensDir() {
        File dir = new File("target/screens");
        dir.mkdirs();
        return dir;
    }

    /** Signs in at the stand-in cloud on the page LoginPresenter loads: its authorize redirect handed back as the login screen does. */
    public static LoginPresenter signIn(KGApplication app) throws Exception {
        LoginPresenter login = new LoginPresenter(app.getSettings(),
                OAuthServiceFactory.newBuilder(app, "https://api.service.example/v1/").build().create(OAuthApi.class), app);
        NuwaOAuthWebView page = new NuwaOAuthWebView(app, null);
        login.loadOAuthPage(new OAuthClient(), page);
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        login.onOAuthCode(authorize.getHeaderField("Location"));
        return login;
    }
}

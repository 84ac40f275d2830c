package com.braririo.android.microcoding_air;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.braririo.lib.net.ConnectionManagerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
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
        robot.start(0, 0);
        cloud = new CloudServer(0);
        cloud.start();
        System.setProperty(NetworkConfig.HOSTS_PROPERTY, "255.255.255.255=127.0.0.1," + cloud.hostsSetting());
        return this;
    }

    /** Builds the connection service and hands its binder to the application for its intent. */
    public void bindService(Application app) {
        service = Robolectric.buildService(ConnectionManagerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), ConnectionManagerService.class.getName()),
                service.get().onBind(new Intent()));
    }

    public void stop() throws Exception {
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

    static File screensDir() {
        File dir = new File("target/screens");
        dir.mkdirs();
        return dir;
    }
}

package com.Prileto.fullalbum.dnd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app under Robolectric: starts the services the app asks for, one
 * instance of each as Android keeps it, hands AudioCacheService to whoever binds it, and runs the
 * main looper until a condition holds.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost() {
        // A new process starts with no receivers; the broadcast manager would keep earlier tests'.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AudioCacheService cacheService = service(AudioCacheService.class);
        Intent intent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(intent));
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Destroys every service instance this host created, as Android does when the app stops; the
     * next service(cls) creates a fresh one.
     */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
    }

    /**
     * Delivers every intent the app passed to startService or startForegroundService so far.
     */
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                // Robolectric lists a bindService among the started services; the bind only
                // creates AudioCacheService, which this host has done.
                if (cls == AudioCacheService.class && intent.getAction() == null)
                    continue;
                service(cls);
                services.get(cls.getName()).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs started services and the main looper until the condition holds, for at most 10 s.
     */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000L;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Keeps the static state the tests share: the application, one instance per service class, and a
 * running start id. start resets that state and must run before service or settle, because it sets
 * the application they use. Tests act on the app and then call settle or settleUntil, which
 * repeatedly hand queued started intents to their services and run the main looper, sleeping
 * between rounds so background threads can finish. The media player's info provider set in start
 * applies until a test replaces it.
 */
package com.miritix.akon.device;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.akon.AudioCacheService;
import com.miritix.akon.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part that Robolectric leaves out: started and bound intents reach one real instance
 * per service class (created as Android would, then onStartCommand / onBind), and the media player
 * gets media info for every data source. Shared by the tests and the start command.
 */
public final class Device {

    /** Length that the media player reports for every track, in ms. */
    public static final int TRACK_DURATION = 5000;

    /** The intents the app binds with (Robolectric matches them as Intent.filterEquals does). */
    private static final Map<String, Class<? extends Service>> BIND_ACTIONS = Map.of(
            "com.miritix.akon.audio.action.START", AudioService.class,
            "com.miritix.akon.audio.action.PLAY", AudioService.class,
            "com.miritix.akon.AudioCache.action.START", AudioCacheService.class);

    /**
     * Cleared by start, so each test gets new instances.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private static Application app;

    /**
     * Never reset, so each onStartCommand in the process gets a higher id than the one before.
     */
    private static int startId;

    private Device() {}

    /** Call first in each test: fresh services, the bindable ones registered for bindService. */
    public static void start() {

        app = RuntimeEnvironment.getApplication();
        // Cleared before binding, so the binders registered below come from new instances.
        services.clear();
        resetLocalBroadcasts();
        // Every data source reports 5000 ms; a test can replace this after start.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
        for (Map.Entry<String, Class<? extends Service>> bind : BIND_ACTIONS.entrySet()) {
            Intent intent = new Intent(bind.getKey(), null, app, bind.getValue());
            // onBind is called once per action here, and bindService from the app then receives
            // this binder for a matching intent.
            IBinder binder = service(bind.getValue()).onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
    }

    /** As in a new process: screens of earlier tests no longer get the app's local broadcasts. */
    private static void resetLocalBroadcasts() {

        try {
            // Nulling the private static field makes the next getInstance build a new manager; if
            // the field is missing, start fails with IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {

        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate, as Android does before the first command or bind.
            service = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Hands every started intent to its service; true when there was one. */
    public static boolean deliverStartedServices() {

        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /** Runs services, the main looper and background work until nothing happens for a while. */
    public static void settle() {

        // The condition never holds, so this always runs the full 300 ms and returns false.
        settleUntil(() -> false, 300);
    }

    /**
     * Runs services and the main looper until the condition holds (true) or the time is up
     * (the condition's last answer). Background threads get real time in between.
     */
    public static boolean settleUntil(BooleanSupplier condition, long timeoutMs) {

        long end = System.currentTimeMillis() + timeoutMs;
        do {
            // If intents were delivered, the next round starts without sleeping.
            boolean busy = deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (!busy) {
                // Only idle rounds sleep, giving background threads 20 ms of real time.
                sleep(20);
            }
        } while (System.currentTimeMillis() < end);
        // One last check after time runs out, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }

    private static void sleep(long ms) {

        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

package com.mivorio.dev842139.app1023827;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the system around a screen under Robolectric: the player and the cache service
 * answer the screen's binds, and each intent the app starts reaches its real service in turn.
 * AsyncTasks run at once, and every MediaPlayer data source is a minute long. As in a new process,
 * no screen of an earlier test still receives the app's local broadcasts.
 */
final class ScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    final AudioService player;
    final AudioCacheService cache;

    ScreenHarness() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        player = (AudioService) service(AudioService.class);
        cache = (AudioCacheService) service(AudioCacheService.class);
        bind(player, "com.mivorio.dev842139.app1023827.audio.action.START");
        bind(cache, "com.mivorio.dev842139.app1023827.AudioCache.action.START");
    }

    private void bind(Service service, String action) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, service.getClass()),
                new ComponentName(app, service.getClass()), service.onBind(null));
    }

    private Service service(Class<?> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** Starts a screen from its launcher intent and lets the services answer it. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        runServices();
        return controller;
    }

    /** Hands each started intent to its service, until none is left, then lets the views settle. */
    void runServices() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()));
                if (service instanceof IntentService) {
                    Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            looper.idle();
        }
        looper.idleFor(Duration.ofMillis(100));
    }
}

package com.garnevia.lagudidikempotoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Android's part in running the app under Robolectric, which only records what an app starts
 * and binds: one instance of each service class, created when it is first started or bound; a
 * bind gets that service's onBind binder; each start, by the app, its services or its
 * PendingIntents, reaches the service's onStartCommand, and an IntentService's worker then runs
 * onHandleIntent. The device's external storage is mounted. Tests extend it: each starts the app
 * in a new process, where an AsyncTask's background work runs at once, on the thread that
 * executes it, so that tests see its result in order.
 */
public class AppHost {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int lastStartId;
    /** Robolectric records a bind's intent among the starts; a bind starts nothing. */
    private static final List<Intent> bindIntents = new ArrayList<>();

    /**
     * A new process, as Android gives each start of the app: the static state that would outlive
     * a test, the app's and LocalBroadcastManager's, starts empty.
     */
    @Before
    public final void newProcess() throws ReflectiveOperationException {
        services.clear();
        bindIntents.clear();
        for (String[] field : new String[][] {
                { "android.support.v4.content.LocalBroadcastManager", "mInstance" },
                { AudioCacheService.class.getName(), "cacheMaps" },
                { Audio492979_PlaylistManager.class.getName(), "currentPlaylist" },
                { AudioService.class.getName(), "instance" } }) {
            Field staticField = Class.forName(field[0]).getDeclaredField(field[1]);
            staticField.setAccessible(true);
            staticField.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable work) {
                work.run();
            }
        });
    }

    /** The running instance of a service class, created on first use. */
    static synchronized <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // Created as Android does, without running what waits on the main thread meanwhile.
            service = Robolectric.buildService(serviceClass).get();
            service.onCreate();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    private static Service service(ComponentName component) {
        try {
            return service(Class.forName(component.getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No service " + component, e);
        }
    }

    /**
     * Starts the manifest's launcher activity as Android would: created, started, resumed and
     * shown; then runs what it started.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() {
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        addMediaInfo(app.getAssets());
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<T> activityClass = (Class<T>) Class.forName(launchIntent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(activityClass, launchIntent).setup();
            run();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No launcher activity", e);
        }
    }

    /**
     * What the device knows of the app's sound assets, which Robolectric's MediaPlayer needs for
     * each data source: a WAV asset lasts as its header says. An asset is told by its offset in
     * the package, as each open gives it a new file descriptor.
     */
    private static void addMediaInfo(AssetManager assets) {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        try {
            for (String name : assets.list("")) {
                if (name.endsWith(".wav")) {
                    byte[] header = new byte[44];
                    try (DataInputStream in = new DataInputStream(assets.open(name))) {
                        in.readFully(header);
                    }
                    ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    int duration = (int) (wav.getInt(40) * 1000L / wav.getInt(28));
                    try (AssetFileDescriptor afd = assets.openFd(name)) {
                        ShadowMediaPlayer.addMediaInfo(assetSource(afd), new ShadowMediaPlayer.MediaInfo(duration, 0));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable assets", e);
        }
    }

    /** The MediaPlayer data source of an opened asset. */
    static DataSource assetSource(AssetFileDescriptor afd) {
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    /** Delivers the starts that are waiting, and those they cause, until none is left. */
    static void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                return;
            }
            if (removeBindIntent(intent)) {
                continue;
            }
            Service service = service(intent.getComponent());
            service.onStartCommand(intent, 0, ++lastStartId);
            if (service instanceof IntentService) {
                shadowOf(workerLooper((IntentService) service)).idle();
            }
        }
        throw new IllegalStateException("The app keeps starting services");
    }

    private static synchronized boolean removeBindIntent(Intent intent) {
        for (int i = 0; i < bindIntents.size(); i++) {
            if (bindIntents.get(i) == intent) {
                bindIntents.remove(i);
                return true;
            }
        }
        return false;
    }

    static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes a bind reach the bound service: the service is created if it isn't running, and the
     * connection gets its onBind binder. Named in robolectric.properties.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class BindingContextShadow extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            Service service = service(intent.getComponent());
            shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            synchronized (AppHost.class) {
                bindIntents.add(intent);
            }
            return super.bindService(intent, connection, flags);
        }
    }
}

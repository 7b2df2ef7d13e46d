package com.valronex.anggacandracovermusikmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The Android host's part under Robolectric, for the launcher and the tests: the bundled sounds are
 * playable media, external storage is mounted, and the services that the app starts or binds are
 * created and handed their intents, as the system would do.
 */
class Host {
    static final File ASSETS = new File("src/main/assets");

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private int startId;

    Host() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process: no receivers or caches left over from an earlier run.
        for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cachesByName")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        TestArrays.ARRAYS.clear();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // A bundled file is opened as a file descriptor: name it by the file it points at.
        final Field fdField = FileDescriptor.class.getDeclaredField("fd");
        fdField.setAccessible(true);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fdField.getInt(fd))) + "@" + offset;
            } catch (Exception e) {
                return fd + "@" + offset;
            }
        });
        for (File folder : ASSETS.listFiles()) {
            for (File sound : folder.listFiles()) {
                addAsset(folder.getName() + "/" + sound.getName(), oggDurationMillis(Files.readAllBytes(sound.toPath())));
            }
        }
        // The player is bound with several actions; the cache with a plain intent.
        AudioService player = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
    }

    /** Makes a bundled file playable, with the given length in milliseconds, as the app opens it: at its offset in the package. */
    void addAsset(String asset, int durationMillis) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        }
    }

    /** Makes a source playable, with the given length in milliseconds. */
    static void addMedia(String source, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /** The length of an Ogg Vorbis file: the last page's granule position over the sample rate. */
    static int oggDurationMillis(byte[] b) {
        String s = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
        int id = s.indexOf("\u0001vorbis");
        long rate = le(b, id + 12, 4);
        long granule = le(b, s.lastIndexOf("OggS") + 6, 8);
        return (int) (granule * 1000 / rate);
    }

    private static long le(byte[] b, int at, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[at + i] & 0xff);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service s = services.get(type);
        if (s == null) {
            s = Robolectric.buildService(type).create().get();
            services.put(type, s);
        }
        return (T) s;
    }

    /** Hands every started service its intent and lets every looper run, until all is quiet. */
    void run() throws Exception {
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                busy |= looper.getThread().isAlive() && !shadowOf(looper).isIdle();
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Binding shows among the started intents too: a bound service's plain or START intent
                // only binds, and an intent that was both started and bound is delivered once.
                boolean bindOnly = (type == AudioService.class || type == AudioCacheService.class)
                        && (intent.getAction() == null || intent.getAction().endsWith(".START"));
                if (bindOnly || !delivered.add(intent)) {
                    continue;
                }
                busy = true;
                service(type).onStartCommand(intent, 0, ++startId);
            }
        }
    }
}

package com.ellador.lagudianpiesesha;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Plays the part of Android that Robolectric leaves to its caller, and no more: a fresh process
 * (the app's static registries empty), storage mounted, the app's services created when it binds
 * or starts them and its started intents delivered to them, MediaPlayer given the media of any
 * source (3 s long) and the retriever given the ID3 tags of the shipped asset tracks. AsyncTasks
 * run their background work at once, and their results come on the main looper. Activities'
 * managed dialogs behave as Android's (ManagedDialogs, named in robolectric.properties).
 */
final class AppHost {
    static final String PLAYLIST_FOLDER = "Audio472980/playlist_903041_636870_472980";
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private static int startId;
    static Application app;

    private AppHost() {
    }

    static ActivityController<Audio472980> launch() {
        prepare();
        ActivityController<Audio472980> controller = Robolectric.buildActivity(Audio472980.class).setup();
        settle();
        return controller;
    }

    static void prepare() {
        app = RuntimeEnvironment.getApplication();
        services.clear();
        bindIntents.clear();
        Playlist.resetStatics();
        // A fresh process has no LocalBroadcastManager yet: an earlier test's receivers go with it.
        Object broadcasts = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (broadcasts != null && ReflectionHelpers.getField(broadcasts, "mAppContext") != app)
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio472980_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio472980_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A file descriptor stands for the asset that starts at its offset in the app's package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        for (String name : new String[]{"first_track.mp3", "second_track.mp3"})
            giveTags(PLAYLIST_FOLDER + "/" + name);
        bind(AudioService.class, new Intent("com.ellador.lagudianpiesesha.audio.action.START", null, app, AudioService.class));
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    private static void bind(Class<? extends Service> serviceClass, Intent intent) {
        Service service = service(serviceClass);
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /**
     * Runs the app until nothing is left to do now: started intents go to their services, the
     * services' worker threads finish and the main looper delivers what they sent.
     */
    static void settle() {
        for (int round = 0; round < 50; round++) {
            Looper main = Looper.getMainLooper();
            shadowOf(main).idle();
            boolean started = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (bindIntents.contains(new Intent.FilterComparison(intent)))
                    continue;
                started = true;
                try {
                    Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                    service.onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != main)
                    shadowOf(looper).idle();
            // An IntentService whose queue is empty is stopped, as Android stops it.
            for (Class<?> serviceClass : new HashSet<>(services.keySet()))
                if (IntentService.class.isAssignableFrom(serviceClass))
                    services.remove(serviceClass).destroy();
            shadowOf(main).idle();
            if (!started && shadowOf(main).isIdle() && shadowOf(app).peekNextStartedService() == null)
                return;
        }
    }

    /**
     * Gives the retriever the ID3v2.3 text tags (title, artist, album, genre) of an asset.
     */
    static void giveTags(String assetPath) {
        try (AssetFileDescriptor descriptor = app.getAssets().openFd(assetPath);
             InputStream in = app.getAssets().open(assetPath)) {
            DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            byte[] header = new byte[10];
            in.read(header);
            byte[] tag = new byte[(header[6] << 21) | (header[7] << 14) | (header[8] << 7) | header[9]];
            in.read(tag);
            Map<String, Integer> keys = new HashMap<>();
            keys.put("TIT2", MediaMetadataRetriever.METADATA_KEY_TITLE);
            keys.put("TPE1", MediaMetadataRetriever.METADATA_KEY_ARTIST);
            keys.put("TALB", MediaMetadataRetriever.METADATA_KEY_ALBUM);
            keys.put("TCON", MediaMetadataRetriever.METADATA_KEY_GENRE);
            for (int at = 0; at + 10 < tag.length && tag[at] != 0; ) {
                String id = new String(tag, at, 4, "ISO-8859-1");
                int size = ((tag[at + 4] & 0xff) << 24) | ((tag[at + 5] & 0xff) << 16) | ((tag[at + 6] & 0xff) << 8) | (tag[at + 7] & 0xff);
                if (keys.containsKey(id))
                    ShadowMediaMetadataRetriever.addMetadata(source, keys.get(id), new String(tag, at + 11, size - 1, "ISO-8859-1"));
                at += 10 + size;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android's own managed dialogs (showDialog, removeDialog, dismissDialog; saved and restored
     * with the activity's state) in place of Robolectric's stand-in, whose removeDialog leaves the
     * dialog up and whose dialogs are not saved or restored.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }
}

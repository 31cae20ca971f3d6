package com.aldemex.freeonlinemusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for running a station under Robolectric: the radio stand-in, media the player
 * can play, the playback service to bind, and the services the screen starts, run as the system
 * would run them.
 */
class StationHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    /**
     * Controller of the most recently opened activity; each call to open replaces it, and tests
     * use it to recreate the screen.
     */
    ActivityController<? extends Activity> controller;

    StationHost() {
        RadioServer.start(RadioServer.DEFAULT_PORT);
        // Every data source reports a 60000 ms (60 s) duration and a preparation delay of 0, so
        // playback can start as soon as it is requested.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService returns the binder of the instance created above, not a new
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** The station's launcher intent, as the launcher finds it. */
    Intent launcher(String station) {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.aldemex.freeonlinemusic." + station);
        // resolveActivity returns null when the manifest has no launcher filter for that class, so
        // a wrong station name fails here with a readable message.
        if (app.getPackageManager().resolveActivity(intent, 0) == null) {
            throw new AssertionError(station + " has no launcher entry");
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    Activity open(Intent intent) throws Exception {
        // setup drives the activity through create, start and resume to visible before any service
        // runs.
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup();
        runServices();
        return controller.get();
    }

    /** Runs every service the app started, until none is left. */
    void runServices() throws Exception {
        // The looper is idled before each check, so work it had posted can queue further start
        // requests before the queue is read; the loop ends only when that queue is empty after
        // idling.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) return;
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // Start requests for AudioService go to the one shared instance, always with flags
                // 0 and start id 1.
                audio.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // Each request for any other IntentService gets a fresh instance and is handed to
                // handle. Start requests for other kinds of service are dropped without running.
                PlaylistManagersTest.handle(Robolectric.buildService(type.asSubclass(IntentService.class)).create().get(), intent);
            }
        }
    }
}

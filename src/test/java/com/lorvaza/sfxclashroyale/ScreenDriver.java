/*
 * Drives the app's screens end to end for the screen tests and for StartApp. A driver holds the
 * home activity, one created SoundboardService, and the screen it opened last. open starts from a
 * home list row and tap clicks a list row. Both end with run, which hands every recorded
 * start-service intent to that single service instance and then lets the main looper run 100 ms,
 * so asserts made afterwards see the service's new state.
 */
package com.lorvaza.sfxclashroyale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

/**
 * Runs the app as a device would under Robolectric: the home screen, a screen opened from it with the playback
 * service bound, taps on its list, and the service intents the screen starts handed to that service (Robolectric
 * only records them). Every sound asset is registered with ShadowMediaPlayer as a 10 s sound.
 */
class ScreenDriver {
    /**
     * Fields initialise in declaration order before the constructor runs, so the home activity and
     * the created service already exist when the binder is registered.
     */
    final HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
    final ServiceController<SoundboardService> player = Robolectric.buildService(SoundboardService.class).create();
    /**
     * The same object as player.get(), typed as AudioService for the state queries the tests make.
     */
    final AudioService service = player.get();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    ActivityController<? extends Activity> screen;

    ScreenDriver() {
        // Every data source reports a 10000 ms duration and no preparation delay, so any asset
        // prepares and plays without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Any bind to SoundboardService receives this instance's binder, so the screen and the
        // test talk to one service.
        app.setComponentNameAndServiceForBindService(new ComponentName(home, SoundboardService.class),
                player.get().onBind(new Intent()));
    }

    /** Chooses the screen on the home screen and starts the activity it asks for. */
    Activity open(String screenClass) {
        // The row clicked is the class name's index in R.array.home_screen_classes, which assumes
        // the home rows follow that array's order.
        int row = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes)).indexOf(screenClass);
        shadowOf(home.getListView()).performItemClick(row);
        // Robolectric only records the intent, so the activity is built by hand from the class the
        // intent names, passing that intent so its extras reach the screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        try {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            // A named class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
        // Delivers any service starts the screen made while it was being created.
        run();
        return screen.get();
    }

    /** Taps a row of the screen's list. */
    void tap(int track) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // A RecyclerView that is never measured and laid out has no child views. A 480 by 800 px
        // layout creates the rows, without which findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(track).itemView.performClick();
        run();
    }

    /** Hands the started service intents to the playback service and runs the main looper a while. */
    void run() {
        // Drains the queue of recorded started services; only intents naming AudioService or a
        // subclass are passed on, with flags 0 and start id 1, and other intents are taken off the
        // queue and dropped.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (intent.getComponent() != null
                    && AudioService.class.isAssignableFrom(classOf(intent.getComponent().getClassName()))) {
                player.withIntent(intent).startCommand(0, 1);
            }
        }
        // 100 ms of main-looper time lets posted callbacks and the media player shadow's events
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Unknown names map to Object, so the isAssignableFrom check fails instead of throwing.
     */
    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return Object.class;
        }
    }
}

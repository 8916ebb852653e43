/*
 * Stand-in for the device around the app. Robolectric is the host here; this class does the part
 * of the host that Robolectric leaves to its caller: it starts the app as a new process would
 * (fresh database singletons, PlayerService bindable), hands every intent that the app starts to
 * its service (DownloadService handles them in turn, as an IntentService does, but on the main
 * thread, since Robolectric's ResultReceiver calls its receiver on the sender's thread;
 * PlayerService is one instance, also the bound one), tells Robolectric's MediaPlayer of each
 * source it is asked to play, and lets the main looper run while background work finishes.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ralvavia.euro.Database;
import com.ralvavia.euro.DatabaseVideo;
import com.ralvavia.euro.DownloadService;
import com.ralvavia.euro.MainDLActivity;
import com.ralvavia.euro.PlayerService;
import com.ralvavia.euro.Track;
import com.ralvavia.euro.TrackLocal;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RobolectricHost {

    /** Length that Robolectric's MediaPlayer gives every source, in ms. */
    public static final int MEDIA_DURATION = 200000;

    private DownloadService downloadService;
    public PlayerService playerService;
    private int startId;
    private final Method handle;

    public RobolectricHost() {
        try {
            handle = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new process: statics as the class loader first sets them. */
    public static void newProcess() {
        try {
            for (Class<?> c : new Class<?>[] {Database.class, DatabaseVideo.class}) {
                java.lang.reflect.Field f = c.getDeclaredField("mInstance");
                f.setAccessible(true);
                android.database.sqlite.SQLiteOpenHelper open = (android.database.sqlite.SQLiteOpenHelper) f.get(null);
                if (open != null) {
                    open.close();
                }
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app at its launcher activity, as a tap on its icon does. */
    public MainDLActivity startApp() {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        downloadService = Robolectric.buildService(DownloadService.class).create().get();
        playerService = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), playerService.onBind(null));
        MainDLActivity activity = Robolectric.buildActivity(MainDLActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what is due on the main looper and hands started intents to their services. */
    public void idle() {
        try {
            dispatch();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void dispatch() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String service = intent.getComponent().getClassName();
            if (service.equals(DownloadService.class.getName())) {
                handle.invoke(downloadService, intent);
            } else if (service.equals(PlayerService.class.getName())) {
                knowSources(intent);
                playerService.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Idles until the condition holds; false when it did not within the time. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets time pass on the main looper, as playing does. */
    public void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        idle();
    }

    /** Every source that PlayerService may set for this intent becomes playable media. */
    private static void knowSources(Intent intent) {
        if (intent.hasExtra("track")) {
            Track t = (Track) intent.getSerializableExtra("track");
            know(t.resolvedDownloadLink);
            know(t.file == null ? null : t.file.getAbsolutePath());
            know(Database.getInstance(RuntimeEnvironment.getApplication()).getPath(t.videoId));
        } else if (intent.hasExtra("trackfile")) {
            know(((TrackLocal) intent.getSerializableExtra("trackfile")).path);
        }
    }

    private static void know(String source) {
        if (source != null) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                    new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        }
    }
}

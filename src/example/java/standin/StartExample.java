/*
 * Runs the game activity through a short life cycle under Robolectric. StandInServer is started
 * before anything else runs. Next, the process start is recreated with a sticky connectivity
 * broadcast and the manifest's content providers, and only after that is the activity set up. Each
 * life-cycle step is followed by a stretch of real time during which the main looper is idled.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays the host's part, launching the game's activity with the stand-in server up,
 * then pausing, resuming and closing it. The Unity stand-in prints each message it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start() throws Exception
    {
        StandInServer.start();
        // The system starts the manifest's content providers (WorkManager's initializer) with the
        // process, and keeps the connectivity broadcast sticky.
        Context app = RuntimeEnvironment.getApplication();
        // Sent sticky so that a receiver registered later, during the activity's setup, still gets
        // the current connectivity intent when it registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // GET_PROVIDERS fills providers from the manifest, and each provider is created with its
        // own ProviderInfo, so its authority matches the manifest.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
        {
            // Class.forName throws if a manifest provider class is not on the classpath, which
            // fails the test before the activity is built.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // when it returns.
        ActivityController<TTUnityPlayerNativeActivity> game = Robolectric.buildActivity(TTUnityPlayerNativeActivity.class).setup();
        // Real time, not simulated: background threads keep running, and the main looper is idled
        // so the work they post gets run.
        runFor(5000);
        // Pausing and resuming at once is a brief trip to the background.
        game.pause().resume();
        runFor(2000);
        // Back is pressed while the activity is still resumed, before it is torn down.
        game.get().onBackPressed();
        game.pause().stop().destroy();
        runFor(1000);
    }

    /**
     * Wall-clock loop that runs every main-looper task due now, then sleeps 50 ms, so runFor(1000)
     * idles about 20 times and picks up work posted from other threads in between.
     */
    private static void runFor(long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}

/*
 * Starts the game activity as a fresh process would for each test. It first clears the static
 * state an earlier launch left: the service manager, WorkManager and the startup initializer, and
 * the recorded Unity messages. It then starts the manifest's content providers, announces
 * connectivity and runs the activity through its lifecycle. waitFor drives the main looper while
 * background threads work, and unityGot and lastPayload read the messages UnityPlayer recorded as
 * "object|method|payload".
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: launches the game's activity as a fresh process would, and waits on its work. */
public class TestHost
{
    public static ActivityController<TTUnityPlayerNativeActivity> launch() throws Exception
    {
        return launch(() -> {});
    }

    /**
     * As launch(); beforeStart runs once onCreate has set up the service manager, where modules register.
     * As the system does, the device's connectivity is announced by a sticky broadcast (Robolectric sends none).
     */
    public static ActivityController<TTUnityPlayerNativeActivity> launch(Runnable beforeStart) throws Exception
    {
        StandInServer.start();
        // Clearing the static field makes onCreate build a new service manager instead of reusing
        // the previous launch's.
        Field manager = TTPUnityMainActivity.class.getDeclaredField("sServiceManager");
        manager.setAccessible(true);
        manager.set(null, null);
        // Cleared so unityGot and message counts see only this launch.
        UnityPlayer.sentMessages.clear();
        startProviders();
        // Sticky and sent before create, so a receiver registered during startup gets it at once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ActivityController<TTUnityPlayerNativeActivity> game = Robolectric.buildActivity(TTUnityPlayerNativeActivity.class).create();
        beforeStart.run();
        return game.start().postCreate(null).resume().visible();
    }

    /**
     * Starts the manifest's content providers as the system does in a new process (androidx.startup's
     * InitializationProvider sets up WorkManager), after dropping the WorkManager and initializer
     * that an earlier test in this JVM left behind.
     */
    private static void startProviders() throws Exception
    {
        // Nulling these singletons lets the providers below initialize WorkManager again for this
        // test's application.
        for (String[] field : new String[][] {{"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}, {"androidx.startup.AppInitializer", "sInstance"}})
        {
            Field instance = Class.forName(field[0]).getDeclaredField(field[1]);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers)
        {
            // Each provider is created with the manifest's ProviderInfo before the activity
            // starts, as the system does.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    /** The launched game's services of these classes: the core a host builds a module on by hand. */
    public static HashMap<Class<?>, Object> services(Class<?>... classes)
    {
        HashMap<Class<?>, Object> services = new HashMap<>();
        for (Class<?> service : classes)
        {
            // Services come from the game launched last, so launch must run first.
            services.put(service, TTPUnityMainActivity.getServiceManager().getService(service));
        }
        return services;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Ten-second deadline; the failure message lists every Unity message so far.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out; Unity got " + UnityPlayer.sentMessages);
            }
            // Each pass runs the main-thread work posted so far, then sleeps 20 ms so background
            // threads can advance.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static boolean unityGot(String method)
    {
        return UnityPlayer.sentMessages.stream().anyMatch(m -> m.split("\\|", 3)[1].equals(method));
    }

    /** The payload of the last message with that method name, or null. */
    public static String lastPayload(String method)
    {
        String found = null;
        for (String m : UnityPlayer.sentMessages)
        {
            String[] parts = m.split("\\|", 3);
            if (parts[1].equals(method))
            {
                // Later matches overwrite earlier ones, so the last wins; a payload keeps any '|'
                // it holds.
                found = parts[2];
            }
        }
        return found;
    }
}

package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: launches the game's activity as a fresh process would, and waits on its work. */
public class TestHost
{
    public static ActivityController<TTUnityPlayerNativeActivity> launch() throws Exception
    {
        StandInServer.start();
        Field manager = TTPUnityMainActivity.class.getDeclaredField("sServiceManager");
        manager.setAccessible(true);
        manager.set(null, null);
        UnityPlayer.sentMessages.clear();
        return Robolectric.buildActivity(TTUnityPlayerNativeActivity.class).setup();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out; Unity got " + UnityPlayer.sentMessages);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static boolean unityGot(String method)
    {
        return UnityPlayer.sentMessages.stream().anyMatch(m -> m.split("\\|", 3)[1].equals(method));
    }
}

/*
 * Checks ServiceManager's Unity entry point under Robolectric. Each test launches a host activity,
 * clears the static singleton, then calls unityStart on a worker thread while the test thread
 * polls until that thread ends. The tests cover the first-install flag in shared preferences,
 * reuse of the same manager on a second start, rejection of a config without "global" or with an
 * included splash, and a reflective call into DelegateSyncMgr's private dispatch.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest
{
    private static final String CONFIG = "{\"global\":{},\"store\":\"google\",\"gameEngine\":\"unity\"}";
    private Activity mActivity;

    @Before
    public void launch() throws Exception
    {
        mActivity = TestHost.launch().get();
        // Clearing the static field makes every test start with no manager; otherwise unityStart
        // would hand back one from an earlier test and skip first-run setup.
        ServiceManager.mServiceManager = null;
    }

    /** Calls unityStart from another thread, as C# does, while this (the UI) thread runs its setup. */
    private ServiceManager start(String config) throws Exception
    {
        AtomicReference<ServiceManager> result = new AtomicReference<>();
        Thread thread = new Thread(() -> result.set(ServiceManager.unityStart(config, mActivity)));
        thread.start();
        // Polling with waitFor instead of joining leaves this thread free for the setup work the
        // start relies on while the worker runs.
        TestHost.waitFor(() -> !thread.isAlive());
        return result.get();
    }

    @Test
    public void unityStartSetsUpTheManagerAndRecordsTheFirstRun() throws Exception
    {
        SharedPreferences prefs = mActivity.getSharedPreferences(mActivity.getPackageName(), 0);
        ServiceManager manager = start(CONFIG);
        assertNotNull(manager);
        // Reading with a default of false, then with a default of true, shows the flag was really
        // written: true on the first start, false once the same instance is returned again.
        assertTrue(prefs.getBoolean("psdkFirstInstall", false));
        assertSame(manager, start(CONFIG));
        assertFalse(prefs.getBoolean("psdkFirstInstall", true));
        assertNotNull(manager.getDelegateSync());
        assertEquals("8.1.0.70", ServiceManager.getPsdkVersion());
    }

    @Test
    public void unityStartFailsWithoutGlobalOrWithAnAbsentSplash() throws Exception
    {
        // A config lacking "global" yields null, and so does one whose splash is marked included.
        assertNull(start("{\"store\":\"google\"}"));
        assertNull(start("{\"global\":{},\"splash\":{\"included\":true}}"));
    }

    /**
     * onReady is declared only on Listener, so a lookup among GameListener's own declared methods
     * finds nothing.
     */
    static class Listener { void onReady() {} }
    static class GameListener extends Listener {}

    @Test
    public void delegateSyncSkipsAMethodItCannotFindOnTheMainThread() throws Exception
    {
        Object delegateSync = start(CONFIG).getDelegateSync();
        // dispatch is private and nothing feeds it yet; onReady is inherited, so its lookup fails.
        Method dispatch = DelegateSyncMgr.class.getDeclaredMethod("dispatch", Object.class, String.class,
                Object.class, Class.class, Object.class, Class.class);
        dispatch.setAccessible(true);
        // The test passes as long as invoke throws nothing, which shows dispatch skips a method it
        // cannot find rather than failing.
        dispatch.invoke(delegateSync, new GameListener(), "onReady", null, null, null, null);
    }
}

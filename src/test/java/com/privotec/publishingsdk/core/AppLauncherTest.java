/*
 * Robolectric tests for AppLauncher.OpenAppImpl. Each call should start one ACTION_VIEW activity,
 * which the helper next pops and returns as a data string for the assert. The first test covers a
 * package, a bare link and the rate-us case with no package or link. The second test makes only a
 * browser resolvable and checks that rate-us falls back to the web store page.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest
{
    @Test
    public void opensTheStorePageOrTheLink()
    {
        Application app = RuntimeEnvironment.getApplication();
        AppLauncher launcher = new AppLauncher();
        launcher.OpenAppImpl("google", "com.other.game", null, app);
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game", next(app));
        launcher.OpenAppImpl("amazon", null, "example.com/page", app);
        assertEquals("http://example.com/page", next(app));
        // Neither package nor link: this app's own store page (rate us).
        launcher.OpenAppImpl("google", null, null, app);
        assertEquals("market://details?id=" + app.getPackageName(), next(app));
    }

    @Test
    public void rateUsFallsBackToTheWebPageFromAnAppContext()
    {
        Application app = RuntimeEnvironment.getApplication();
        // No "market" handler on this device, only a browser.
        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // With activity checks on, starting an intent that no registered activity handles fails,
        // so the market URI cannot resolve here.
        shadowOf(app).checkActivities(true);
        // The manifest's target (the test runtime reports 24, where Android let this pass).
        app.getApplicationInfo().targetSdkVersion = 34;
        new AppLauncher().OpenAppImpl("google", null, null, app);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), next(app));
    }

    private static String next(Application app)
    {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Every launch must be a view intent; only the data string differs between cases.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}

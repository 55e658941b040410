// Stand-in for Play Core's split install (needs the Play Store app): a module "installs" when the app's assets hold AssetBundles/<module>.
package com.google.android.play.core.splitinstall;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * startInstall's task succeeds with a new session id, then every registered listener hears
 * DOWNLOADED and then INSTALLED for that id, all on the main thread and in that order. A module
 * with no asset fails the task with MODULE_UNAVAILABLE and sends no updates.
 */
public class SplitInstallManager {
    /** Play Core's error code for a module the app does not offer. */
    private static final int MODULE_UNAVAILABLE = -2;
    private static final String BUNDLES_DIR = "AssetBundles";

    /** Shared by all managers so session ids never repeat in a process; the first id is 1. */
    private static final AtomicInteger sLastSessionId = new AtomicInteger();

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<SplitInstallStateUpdatedListener> mListeners = new CopyOnWriteArrayList<>();

    SplitInstallManager(Context context) {
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
    }

    /**
     * There is no unregisterListener here, unlike Play Core, so a registered listener hears every
     * later session of this manager.
     */
    public void registerListener(SplitInstallStateUpdatedListener listener) {
        mListeners.add(listener);
    }

    public Task<Integer> startInstall(SplitInstallRequest request) {
        if (request.getModuleNames().isEmpty()) {
            return Tasks.forException(new SplitInstallException(MODULE_UNAVAILABLE, "No module requested"));
        }
        for (String moduleName : request.getModuleNames()) {
            if (!hasAssetBundle(moduleName)) {
                return Tasks.forException(new SplitInstallException(MODULE_UNAVAILABLE,
                        "Module unavailable: " + moduleName));
            }
        }

        final int sessionId = sLastSessionId.incrementAndGet();
        // Tasks posts the task's completion first, so its listeners run before these updates.
        Task<Integer> task = Tasks.forResult(sessionId);
        // Only these two states are sent, while Play Core also reports states such as PENDING,
        // DOWNLOADING and INSTALLING.
        postUpdate(new SplitInstallSessionState(sessionId, SplitInstallSessionStatus.DOWNLOADED));
        postUpdate(new SplitInstallSessionState(sessionId, SplitInstallSessionStatus.INSTALLED));
        return task;
    }

    private void postUpdate(final SplitInstallSessionState state) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SplitInstallStateUpdatedListener listener : mListeners) {
                    listener.onStateUpdate(state);
                }
            }
        });
    }

    /** True when AssetBundles/<moduleName> can be opened as a file or is listed as a folder. */
    private boolean hasAssetBundle(String moduleName) {
        if (moduleName == null || moduleName.isEmpty() || moduleName.contains("/")) {
            return false;
        }
        AssetManager assets = mContext.getAssets();
        try (InputStream ignored = assets.open(BUNDLES_DIR + "/" + moduleName)) {
            return true;
        } catch (IOException e) {
            // Not a file; it may still be a folder.
        }
        try {
            String[] names = assets.list(BUNDLES_DIR);
            return names != null && Arrays.asList(names).contains(moduleName);
        } catch (IOException e) {
            return false;
        }
    }
}

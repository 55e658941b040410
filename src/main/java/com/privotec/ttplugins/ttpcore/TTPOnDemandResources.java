/*
 * Installs on-demand feature modules through the Play split-install manager and reports each
 * outcome to the delegate, which is built on the Unity messenger, and reads asset-bundle bytes
 * from the app's assets. installBundle answers at once for names already in the in-memory set.
 * Otherwise it registers a listener for this request and calls startInstall, whose success
 * callback supplies the session id that the listener filters on. Updates that arrive before that
 * id is known are buffered and replayed in onSuccess, so an outcome reported before the id is
 * known is still delivered.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;
import com.privotec.ttplugins.ttpcore.unity.TTPOnDemandResourcesDelegate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TTPOnDemandResources {
  private static final String TAG = TTPOnDemandResources.class.getSimpleName();

  /**
   * Holds only the bundles installed through this instance during this process. A module installed
   * on an earlier run reports false here and goes through startInstall again, which answers it
   * with session 0.
   */
  private HashSet<String> mBundles = new HashSet<>();
  private Activity mActivity;
  private TTPOnDemandResourcesDelegate mDelegate;
  private SplitInstallManager mSplitInstallManager;

  public TTPOnDemandResources(Activity activity, TTPUnityMessenger messenger) {
    mActivity = activity;
    mSplitInstallManager = SplitInstallManagerFactory.create(activity);

    mDelegate = new TTPOnDemandResourcesDelegate(messenger);
  }

  /**
   * Ends in exactly one delegate call per path: onInstalled at once for a name in mBundles, or
   * later from the listener or the startInstall callbacks.
   */
  public void installBundle(final String bundleName) {
    Log.v(TAG, "installBundle:: " + bundleName);
    if (isBundleInstalled(bundleName)) {
      Log.v(TAG, "installBundle:: " + bundleName + "already installed");
      mDelegate.onInstalled(bundleName);
    } else {
      SplitInstallRequest request =
              SplitInstallRequest
                      .newBuilder()
                      .addModule(bundleName)
                      .build();

      // Each call adds another listener, which follows only its own request's session. The id is
      // known once onSuccess runs; updates arriving before that are kept and replayed then. It is
      // 0 when no session follows (the module is already installed, or the request failed).
      final int[] sessionId = {-1};
      // Filled only while sessionId is still -1, then emptied after replay in onSuccess or dropped
      // in onFailure.
      final List<SplitInstallSessionState> earlyStates = new ArrayList<>();
      final SplitInstallStateUpdatedListener listener = new SplitInstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(SplitInstallSessionState state) {
          // -1 means startInstall has not answered yet, so the update cannot be matched to a
          // session; it is kept for replay.
          if (sessionId[0] == -1) {
            earlyStates.add(state);
            return;
          }
          // All listeners registered on the shared manager see every session, so concurrent
          // installBundle calls for different names each pick out only their own updates here.
          if (state.sessionId() != sessionId[0]) return;

          switch (state.status()) {
            // DOWNLOADED is not reported as installed; SplitCompat.install lets this activity
            // reach the new split, and onInstalled waits for INSTALLED.
            case SplitInstallSessionStatus.DOWNLOADED:
              SplitCompat.install(mActivity);
              break;
            case SplitInstallSessionStatus.INSTALLED:
              // Recording the name makes later installBundle and isBundleInstalled calls for it in
              // this process answer true without a request.
              mBundles.add(bundleName);
              mDelegate.onInstalled(bundleName);
              break;
            case SplitInstallSessionStatus.FAILED:
            case SplitInstallSessionStatus.CANCELED:
            case SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION:
              // No confirmation dialog is offered, so this install ends here too.
              mDelegate.onFailed(bundleName, state.errorCode());
              break;
            default:
              Log.v(TAG, "installBundle::onStateUpdate: status = " + state.status());
              break;
          }
        }
      };
      mSplitInstallManager.registerListener(listener);

      mSplitInstallManager.startInstall(request)
              .addOnCompleteListener(new OnCompleteListener<Integer>() {
                @Override
                public void onComplete(Task<Integer> task) {
                  Log.v(TAG, "installBundle::onComplete");
                }
              })
              .addOnSuccessListener(new OnSuccessListener<Integer>() {
                @Override
                public void onSuccess(Integer id) {
                  Log.v(TAG, "installBundle::onSuccess");
                  // Set before the replay below so the buffered states pass the -1 check and reach
                  // the session filter; with id 0 any states carrying a real session id are
                  // dropped.
                  sessionId[0] = id;
                  // Session 0: the module was already installed, so no updates will follow.
                  if (id == 0) {
                    mBundles.add(bundleName);
                    mDelegate.onInstalled(bundleName);
                  }
                  for (SplitInstallSessionState state : earlyStates) {
                    listener.onStateUpdate(state);
                  }
                  earlyStates.clear();
                }
              })
              .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                  Log.v(TAG, "installBundle::onFailure - " + e.getMessage());
                  // 0 rather than -1 so further updates are not buffered; they fall to the session
                  // filter.
                  sessionId[0] = 0;
                  earlyStates.clear();
                  int errorCode = ((SplitInstallException) e).getErrorCode();
                  mDelegate.onFailed(bundleName, errorCode);
                }
              });
    }
  }

  public boolean isBundleInstalled(String bundleName) {
    Log.v(TAG, "isBundleInstalled:: " + bundleName);
    return mBundles.contains(bundleName);
  }

  /**
   * Reads assets/AssetBundles/<bundleName> fully into memory; returns null if opening or reading
   * throws IOException, and try-with-resources closes the stream either way.
   */
  public byte[] getBundleData(final String bundleName) {
    Log.v(TAG, "getBundleData:: " + bundleName);
    try (InputStream inputStream = TTPFileUtils.getAssetManager(mActivity).open ("AssetBundles" + File.separator + bundleName)) {

      byte[] buffer = new byte[8192];
      int bytesRead;
      ByteArrayOutputStream output = new ByteArrayOutputStream();

      // read returns -1 at end of stream and may fill less than 8192 bytes, so only bytesRead
      // bytes are written each time.
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        output.write(buffer, 0, bytesRead);
      }

      return output.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }
}

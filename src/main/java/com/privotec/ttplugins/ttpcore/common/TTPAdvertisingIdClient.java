/*
 * Supplies an advertising-id record, holding an id and a limit-ad-tracking flag, and caches it in
 * a static field. The record is also stored in the app's SharedPreferences file named after its
 * package. getAdvertisingIdInfo returns the cached record first, then any persisted record, and
 * otherwise schedules an AsyncTask whose onPostExecute hands the cached record to registered
 * delegates and clears them. The static fields are shared by every caller, and the callback set is
 * accessed under the class lock. Two private helpers wrap a service connection and a raw Binder
 * interface that read the id and flag through Parcel transactions.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Provides the advertising id information, either from memory or from the
 * persisted values, and notifies registered delegates.
 */
@SuppressWarnings("unused")
public final class TTPAdvertisingIdClient {
    private static final String TAG = TTPAdvertisingIdClient.class.getSimpleName();

    /**
     * Delegates waiting for a result. The set is created lazily on the first call that gets past
     * the cache check, and it is emptied after each delivery in onPostExecute.
     */
    private static Set<AdvertisingIdUpdateDelegate> mCallbacks;
    private static AdInfo mAdInfo = null;
    private static boolean mInProgress = false;
    /**
     * Loaded from the testIDFA preference by getPersistedAdInfo. When true, a persisted record is
     * returned without starting the background task.
     */
    private static boolean mTesting = false;

    public interface AdvertisingIdUpdateDelegate {
        void updateAdvertisingId(AdInfo adInfo);
    }

    public static AdInfo getAdvertisingIdInfo(Context context, AdvertisingIdUpdateDelegate delegate) {

        if (mAdInfo != null) {
            return mAdInfo;
        }

        // The cache is filled with a placeholder (id "NA", tracking limited) before any lookup, so
        // later calls return it from the check above, and the null checks further down find it
        // non-null. Its getId() yields "anonymous" because the limit flag is true.
        mAdInfo = new AdInfo("NA",true);

        if (mCallbacks == null) {
            Log.d(TAG, "new hash set !");

            mCallbacks = new HashSet<AdvertisingIdUpdateDelegate>();
        }

        AsyncTask<Context, Void, AdInfo> task = new AsyncTask<Context, Void, AdInfo>() {

            @Override
            protected AdInfo doInBackground(Context... contexts) {
                Log.d(TAG, "doInBackground");
                // doInBackground only returns the current cached record under the class lock; it
                // does no lookup of its own.
                synchronized (TTPAdvertisingIdClient.class) {
                    if (mAdInfo != null) {
                        Log.d(TAG, "doInBackground return adInfo on start " + mAdInfo.getId());
                        return mAdInfo;
                    }
                }

                return mAdInfo;
            }

            @Override
            protected void onPostExecute(AdInfo adInfo) {
                // A null result is replaced in the cache by an anonymous, tracking-limited record.
                // Delegates are always given mAdInfo, not the task's argument.
                if (adInfo == null) {
                    Log.e(TAG, "onPostExecute null adInfo");
                    mAdInfo = new AdInfo("anonymous", true);
                }
                else {
                    Log.d(TAG, "onPostExecute" + adInfo.getId());
                }
                // Callbacks run on the main thread, where AsyncTask delivers onPostExecute, while
                // the class lock is held. The set is then cleared, so each registered delegate is
                // called once per delivery.
                synchronized (TTPAdvertisingIdClient.class) {
                    for (AdvertisingIdUpdateDelegate callback : mCallbacks) {
                        Log.d(TAG, "onPostExecute calling callback");
                        callback.updateAdvertisingId(mAdInfo);
                    }

                    mCallbacks.clear();
                }
            }

        };

        // Persisted values take priority over the lookup. The stored record is returned right
        // away, and the task still runs unless the test flag is set.
        AdInfo persistedInfo = AdInfo.getPersistedAdInfo(context);
        if (persistedInfo != null) {
            Log.d(TAG, "returning persistent info " + persistedInfo.getId());

            if (!mTesting) {
                task.execute(context);
            }
            return persistedInfo;
        }

        // A delegate is registered only while the cache is still empty under the lock. Otherwise
        // the cached record is returned directly and the delegate is not called.
        if (delegate != null) {
            synchronized (TTPAdvertisingIdClient.class) {
                if (mAdInfo != null) {
                    Log.d(TAG, "updating callback directly not through AsyncTask instaed of registering callback  " + mAdInfo.getId());
                    return mAdInfo;
                }
                Log.d(TAG, "registering callback");
                mCallbacks.add(delegate);
            }
        }

        task.execute(context);

        // Null tells the caller that the result will arrive later through the registered delegate.
        return null;
    }

    /**
     * Representation of Advertising id information, including the Advertising
     * id itself, as well as a boolean indicating whether the user has
     * requested not to use the Advertising id for ad tracking.
     */
    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        public static final String UAICADvertisingId = "com.privotec.publishingsdk.core.utils.TTPAdvertisingIdClient.AdInfo.advertisingId";
        public static final String UAICLimitedAdTrackingEnabled = "com.privotec.publishingsdk.core.utils.TTPAdvertisingIdClient.AdInfo.limitAdTrackingEnabled";

        public static final String UAICTestIDFA = "testIDFA";

        AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        /**
         * Gets the Advertising id, or "anonymous" if limit ad tracking is
         * enabled or no id is known
         */
        public String getId() {
            // Example: AdInfo("abc", false) gives "abc", while AdInfo("abc", true) and
            // AdInfo(null, false) both give "anonymous".
            return !limitAdTrackingEnabled && advertisingId != null ? advertisingId : "anonymous";
        }

        /**
         * Gets whether the user has requested not to use the Advertising id
         * for ad tracking.
         */
        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }

        public void persist(Context context) {
            Log.d(TAG, "persist!" + getId());
            // Both values go to the same preferences file, keyed by the package name, through two
            // separate edits. apply() updates the in-memory values at once and writes to disk
            // asynchronously.
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .edit().putString(UAICADvertisingId, advertisingId).apply();
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .edit().putBoolean(UAICLimitedAdTrackingEnabled, limitAdTrackingEnabled).apply();
        }

        public static AdInfo getPersistedAdInfo(Context context) {
            Log.d(TAG, "getting persistent ad info !");
            String persistentId = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(UAICADvertisingId, null);
            // Reading the persisted record also refreshes the static test flag as a side effect.
            // getAdvertisingIdInfo calls this before it checks mTesting.
            mTesting = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(UAICTestIDFA, false);
            if (persistentId == null) {
                return null;
            }

            // The limit flag is read only when an id is stored, and it defaults to false when its
            // key is absent.
            boolean persistentLimit = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(UAICLimitedAdTrackingEnabled, false);
            return new AdInfo(persistentId, persistentLimit);
        }
    }

    private static final class AdvertisingConnection implements ServiceConnection {
        boolean retrieved = false;
        /**
         * Capacity one: the first binder delivered by onServiceConnected is held until getBinder
         * takes it.
         */
        private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // An interrupt while queuing drops the binder without logging.
                this.queue.put(service);
            } catch (InterruptedException e) {
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Blocks until the service connects. A second call throws IllegalStateException, so each
         * connection yields its binder only once.
         */
        public IBinder getBinder() throws InterruptedException {
            if (this.retrieved) throw new IllegalStateException();
            this.retrieved = true;
            return this.queue.take();
        }
    }

    private static final class AdvertisingInterface implements IInterface {
        private final IBinder binder;

        public AdvertisingInterface(IBinder binder) {
            this.binder = binder;
        }

        public IBinder asBinder() {
            return binder;
        }

        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Synchronous transaction (flags 0). readException rethrows any remote failure
                // before the reply string is read.
                binder.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                // Both parcels are recycled in finally, so they return to the pool even when the
                // transaction throws.
                reply.recycle();
                data.recycle();
            }
            return id;
        }

        public boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The boolean argument is sent as an int, and a nonzero int in the reply is read
                // back as true.
                data.writeInt(paramBoolean ? 1 : 0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return limitAdTracking;
        }
    }
}

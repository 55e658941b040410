package com.privotec.ttplugins.analytics;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PSDK's event storage.
 * From TTP SDK Analytics perspective events can be stored and flushed once all Analytics agents are ready.
 * The Event Storage serves as it's temporary pile for events
 */
public class EventStorage {

    private static final String TAG = EventStorage.class.getName();

    /**
     * The file name postfix
     */
    protected static final String FILE_POSTFIX = ".json";

    /**
     * Event's object name property
     */
    protected static final String PSDK_STORAGE_NAME = "name";
    /**
     * Event's object event data property
     */
    protected static final String PSDK_STORAGE_EVENT_DATA = "eventData";

    /**
     * PSDK's event storage limit for events count
     */
    protected static final int EVENT_COUNT_LIMIT = 300;
    /**
     * Current events counter
     */
    protected int mEventCounter = 0;
    /**
     * current app info, used for pathing the storage's physical files
     */
    protected TTPAppInfo mAppInfo;
    /**
     * PSDK's single thread executor
     */
    protected ExecutorService mExecutionPool;
    /**
     * Current stored events
     */
    protected Map<String, Set<JSONObject>> mEvents = new HashMap<String, Set<JSONObject>>();
    /**
     * PSDK's base path for the storage's physical files
     */
    protected String mCacheDir;
    /**
     * Is PSDK in the background
     */
    protected boolean mInBackground;
    /**
     * The application lifecycle evn delegate
     */
    private AppLifeCycleOptionalListener mDelegate = new AppLifeCycleOptionalListener() {

        // Pending events are saved before the background flag is cleared. save() is queued on the
        // executor, so it runs after any store tasks already queued.
        @Override
        public void onResume(TTPSessionMgr.SessionState sessionState) {
            save();
            synchronized (EventStorage.this) {
                mInBackground = false;
            }
        }

        @Override
        public void onPaused() {
            Log.d(TAG, "EventStorage onPaused");
            EventStorage.this.save();
        }

        @Override
        public void onStop() {
            Log.d(TAG, "EventStorage onStop");
            EventStorage.this.save();
            // While the flag is true, storeEventInternal writes each new event straight to disk
            // through instantSave instead of keeping it in memory.
            synchronized (EventStorage.this) {
                mInBackground = true;
            }
        }
    };
    /**
     * physical files IO handler
     */
    protected TTPFileUtils mFileUtils;

    /**
     * Application Lifecycle event delegate.
     * Event storage responsibility is to save the current events to the disk when PSDK is in background or killed.
     *
     * @return this PSDK's event storage application lifecycle event delegate
     */
    public TTPAppLifeCycleMgr.Listener getDelegate() {
        return mDelegate;
    }

    /**
     * Constructor
     *
     * @param appInfo app info
     */
    public EventStorage(TTPAppInfo appInfo) {
        mAppInfo = appInfo;
        // Every public entry point queues its work on this one thread. mEvents, mEventCounter and
        // the cache files are therefore touched by queued tasks one at a time, in submission
        // order.
        mExecutionPool = Executors.newSingleThreadExecutor();
        // File names are appended directly to this path, so it must end with '/'.
        mCacheDir = getCacheDir() + "/ttplugins/analytics/";
        mInBackground = false;
        mFileUtils = new TTPFileUtils();
    }

    public boolean isInBackground() {
        return mInBackground;
    }

    /**
     * Stores the given event, assuming it already has been validated. this will not be sent over till the storage is released, or flush is requested
     *
     * @param agentName the analytics agent name that will handle this event when its time to pass it on (flush)
     * @param eventName the event's name
     * @param jsonEvent assembled json object containing the event's params
     */
    public void storeEvent(final String agentName, final String eventName, final JSONObject jsonEvent) {

        // Storing is asynchronous: the event is not yet in mEvents when this method returns.
        Runnable eventWrapper = new Runnable() {
            @Override
            public void run() {
                storeEventInternal(agentName, eventName, jsonEvent);
            }
        };

        mExecutionPool.submit(eventWrapper);
    }

    /**
     * Internal method that holds the original store event implementation
     *
     * @param agentName the analytics agent name that will handle this event when its time to pass it on (flush)
     * @param eventName the event's name
     * @param jsonEvent json object to be stored in events map or in case of app in background to be instantly saved to disk
     */
    protected void storeEventInternal(String agentName, String eventName, JSONObject jsonEvent) {
        try {
            JSONObject storedEvent = new JSONObject();
            storedEvent.put(PSDK_STORAGE_NAME, eventName);
            if (null != jsonEvent) {
                storedEvent.put(PSDK_STORAGE_EVENT_DATA, jsonEvent);
            }

            boolean backgroundFlag = false;
            synchronized (this) {
                backgroundFlag = mInBackground;
            }

            // In background each event goes to disk immediately, so it survives if the process is
            // killed while stopped.
            if (backgroundFlag) {
                instantSave(agentName, storedEvent);

            } else {
                // The set relies on JSONObject identity, so two events with equal content are both
                // kept. Events are replayed in set order, not in arrival order.
                Set<JSONObject> jsonObjectSet = mEvents.get(agentName);
                if (jsonObjectSet == null) {
                    jsonObjectSet = new HashSet<JSONObject>();
                    mEvents.put(agentName, jsonObjectSet);
                }
                jsonObjectSet.add(storedEvent);

                mEventCounter++;
                // The limit counts in-memory events across all agents. At 300, everything held is
                // written to disk and the counter resets to 0.
                if (mEventCounter >= EVENT_COUNT_LIMIT) {
                    saveInternal();
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "failed to create and store event - " + eventName + ". exception - " + e.getMessage());
        }
    }

    /**
     * Sends all currently stored events from the storage to the provided analytics agent
     *
     * @param analyticsAgent targeted analytics agent. Only the events stored under this agent's name will be passed on
     */
    public void flush(final TTPAnalyticsAgent analyticsAgent) {
        Runnable eventWrapper = new Runnable() {
            @Override
            public void run() {
                flushInternal(analyticsAgent);
            }
        };

        mExecutionPool.submit(eventWrapper);
    }

    /**
     * Sends all currently stored events from the storage to the provided analytics agent
     *
     * @param agent targeted analytics agent. The Class name of the analytics agent matching only this agent's events will be passed on
     */
    protected void flushInternal(TTPAnalyticsAgent agent) {
        //reads previously saved events and merge with current
        populateInternal();

        //gets events that were previously saved for this agent
        if (mEvents.containsKey(agent.getName())) {
            // Events are replayed as non-timed. If the agent fails to log one, storeEvent queues a
            // new task behind this one, so the set is not changed while it is being iterated.
            for (JSONObject eventObj : mEvents.get(agent.getName())) {
                agent.logEvent(eventObj.optString(PSDK_STORAGE_NAME), eventObj.optJSONObject(PSDK_STORAGE_EVENT_DATA), false, false);
            }
            // Cleared so that saveInternal below does not write the replayed events back to disk.
            mEvents.get(agent.getName()).clear();

        }
        //after agent flush we want to save events to file - so they will not vanish
        //in case the game crushes or ends and the agent did not get to finish handling it's events
        //NOTE: the code is outside "if" above because - we are trying to save any event that comes THROUGH the storage - including events already saved to file
        saveInternal();
        // flushIsDone is called on the storage executor thread, not the caller's thread.
        agent.flushIsDone();
    }

    /**
     * reads stored events (if exists) from files in a separate thread
     */
    public void populate() {
        Runnable eventWrapper = new Runnable() {
            @Override
            public void run() {
                populateInternal();
            }
        };

        mExecutionPool.submit(eventWrapper);
    }

    /**
     * reads stored events (if exists) from files
     */
    protected void populateInternal() {
        //gets a list of all saved files
        File[] filesArray = mFileUtils.listFiles(mCacheDir);
        // getFromFile deletes each file after reading it, so populating moves events from disk
        // into memory.
        if (filesArray != null) {
            try {
                if (filesArray.length > 0) {
                    //reads EACH file
                    for (File file : filesArray) {
                        //gets class name for each file
                        String className = file.getName().substring(0, file.getName().indexOf('_'));
                        //retreives the string representation of the file content
                        String content = getFromFile(file.getName());
                        // in case we got events out of file - save it to events map - per analytics class name - see assembleFileName() method
                        if (null != content) {
                            Set<JSONObject> fileEvents = new HashSet<JSONObject>();
                            JSONArray eventsArray = new JSONArray(content);
                            for (int i = 0; i < eventsArray.length(); i++) {
                                JSONObject storedEvent = eventsArray.getJSONObject(i);
                                if (null != storedEvent) {
                                    fileEvents.add(storedEvent);
                                }
                            }

                            //check if the current class has previously saved events to merge
                            if (null != mEvents.get(className)) {
                                //merge file events with current events if exist
                                mEvents.get(className).addAll(fileEvents);
                            } else {
                                //set the current events from disk as the class events
                                mEvents.put(className, fileEvents);
                            }
                        }
                    }

                    //sets the counter according to total read events
                    mEventCounter = 0;
                    for (Set<JSONObject> agentEvents : mEvents.values()) {
                        mEventCounter += agentEvents.size();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cleans all stored events of the given agent from memory and from the application physical storage
     */
    public void clean(String className) {

        Runnable eventWrapper = new Runnable() {
            @Override
            public void run() {
                cleanInternal(className);
            }
        };
        mExecutionPool.submit(eventWrapper);
    }

    /**
     * Cleans all stored events of the given agent from memory and from the application physical storage
     */
    protected void cleanInternal(String className) {

        // In-memory events of the agent are dropped as well as its files.
        if (mEvents.containsKey(className)) {
            mEvents.remove(className);
        }

        File[] files = mFileUtils.listFiles(mCacheDir);
        if (files != null && files.length > 0) {
            for (File file : files) {
                String fileName = file.getName();
                // Files are matched by the agent's name followed by '_', as assembleFileName makes
                // them.
                if (fileName.startsWith(className + "_")) {
                    // clean only valid events files for this agent
                    mFileUtils.removeFile(mCacheDir + file.getName());

                }

            }
        }
    }

    /**
     * Forces saving current events to a file
     */
    public void save() {
        Runnable eventWrapper = new Runnable() {
            @Override
            public void run() {
                saveInternal();
            }
        };

        mExecutionPool.submit(eventWrapper);
    }

    /**
     * Appends one event to the agent's highest-numbered file. E.g. with Agent_1.json and
     * Agent_2.json present, Agent_2.json is read, extended and rewritten under the same number.
     * With no file, number 0 is used and Agent_0.json is created.
     */
    protected void instantSave(String className, JSONObject event) {
        try {
            int highestFileNumber = getHighestFileNumber(className);
            String fileName = assembleFileName(className, highestFileNumber);
            // Reading removes the file, so the write below is what keeps the events already stored
            // in it.
            String eventsFileContent = getFromFile(fileName);
            JSONArray eventArray = null;
            if (null != eventsFileContent) {
                //if the file exists - this means there have been some events saved in it
                // thus we need to read it and append the current event to the file
                eventArray = new JSONArray(eventsFileContent);
            } else {
                //if the file does not exsit (eventsFileContent is null) yet this means we have to create the events array from scratch
                eventArray = new JSONArray();
            }
            eventArray.put(event);
            saveToFile(className, highestFileNumber, eventArray.toString());
        } catch (JSONException e) {
            Log.e(TAG, "failed to instantly save event - " + event.toString() + ". exception - " + e.getMessage());
        }
    }

    /**
     * Internal method that holds the original save implementation
     */
    protected void saveInternal() {
        JSONArray eventsArray;
        for (String className : mEvents.keySet()) {
            Set<JSONObject> fileEvents = mEvents.get(className);
            eventsArray = new JSONArray();
            int eventIter = 0;
            // Numbering starts above the highest existing file, so files written by instantSave or
            // earlier saves are never overwritten. E.g. with Agent_2.json on disk and 650 events,
            // this writes Agent_3 (300), Agent_4 (300) and Agent_5 (50).
            int fileIter = getHighestFileNumber(className) + 1;

            for (JSONObject event : fileEvents) {
                eventsArray.put(event);
                if (++eventIter >= EVENT_COUNT_LIMIT) {
                    saveToFile(className, fileIter++, eventsArray.toString());
                    eventsArray = new JSONArray();
                    eventIter = 0;
                }
            }
            //in case after spliting we still have events left that were not saved yet - save the rest of them to a file
            if (eventsArray.length() > 0) {
                saveToFile(className, fileIter, eventsArray.toString());
            }
        }
        // Memory is emptied and the counter reset once all agents have been written. The result of
        // saveToFile is not checked.
        mEvents.clear();
        mEventCounter = 0;
    }


    /**
     * Returns the highest number among files whose names start with className, or 0 if there are
     * none. The number is the text between the first '_' and the first '.'.
     */
    protected int getHighestFileNumber(String className) {

        int highestFileNumber = 0;
        File[] files = mFileUtils.listFiles(mCacheDir);
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(className)) {
                    int separatorIndex = file.getName().indexOf('_');
                    String valueString = file.getName().substring(separatorIndex + 1, file.getName().indexOf('.'));
                    int fileNumber = Integer.valueOf(valueString);
                    if (highestFileNumber < fileNumber) {
                        highestFileNumber = fileNumber;
                    }
                }
            }
        }

        return highestFileNumber;

    }


    protected boolean saveToFile(final String className, final int count, final String events) {
        String fileName = assembleFileName(className, count);
        return saveToFile(fileName, events);
    }

    protected boolean saveToFile(final String fileName, final String events) {
        // The directory is created before every write, so the first save works on a fresh install.
        mFileUtils.makeDir(mCacheDir);
        return mFileUtils.saveStringToFile(mCacheDir + fileName, events);
    }

    /**
     * The argument is a file name relative to mCacheDir. The file is removed after reading, so
     * callers own its content and must write it back if it is still needed.
     */
    protected String getFromFile(String fileName) {
        String filePath = mCacheDir + fileName;
        String storedEvents = mFileUtils.getStringFromFile(filePath);
        mFileUtils.removeFile(filePath);
        return storedEvents;
    }

    protected String getCacheDir() {
        return mAppInfo.getActivity().getExternalCacheDir().toString();
    }

    /**
     * E.g. ("Agent", 3) gives "Agent_3.json". getHighestFileNumber and populateInternal parse names in
     * exactly this format.
     */
    public String assembleFileName(String className, int counter) {
        return className + "_" + counter + FILE_POSTFIX;
    }
}

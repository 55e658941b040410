/*
 * Buffers JSON analytics records in a local save file and uploads them to an Amazon Kinesis stream
 * in batches. saveRecord appends one JSON line per record, and keeps the record in an in-memory
 * backup list when the file cannot be created or written. submitAllRecords moves the saved lines
 * into a send file and parses them. It adds the backup records, then uploads everything on a
 * background thread in PutRecords batches of up to 128. Records that fail, or were never sent, are
 * written back to the save file. A static sending flag makes later submits return early until that
 * thread ends, and sendErrorDirect reports problems as separate records on the same stream.
 */
package com.privotec.ttplugins.analyticsagents.ttanalytics;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class TTKinesisRecorder {
    protected static final String TAG = TTKinesisRecorder.class.getName();
    /**
     * Batch size for one PutRecords call; for example, 300 entries go out as batches of 128, 128
     * and 44.
     */
    private static final int MAX_RECORDS_TO_SEND = 128;
    protected final String RECORDER_DIR_PATH = "/ttpsdk/TTKinesisRecorder";
    protected final String RECORDER_SAVE_FILE = "ttkinesislog-save.txt";
    protected final String RECORDER_SEND_FILE = "ttkinesislog-send.txt";

    /**
     * Static, so it is shared by every instance: set while an upload runs and cleared by the
     * worker thread or an early exit; each constructor call also resets it to false.
     */
    private static boolean mSendingState;
    /**
     * Holds records that could not be written to the save file; they join the next upload that has
     * send-file content and are cleared once copied into its record list.
     */
    private final List<JSONObject> mBackupRecordList;
    private final TTPAppInfo mAppInfo;
    protected final AWSCredentialsProvider mCredentialsProvider;
    protected final Regions mRegion;
    protected final AmazonKinesisClient mClient;
    protected final String mStream;
    protected final String mSaveFilePath;
    protected final String mSendFilePath;
    private final TTPFileUtils mFileUtils;

    /**
     * Constructor
     *
     * @param credentials the credentials to assume
     * @param region      the kinesis region
     * @param stream      the kinesis stream
     */
    public TTKinesisRecorder(final AWSCredentialsProvider credentials, final Regions region,
                             final String stream, final TTPAppInfo appInfo) {
        mAppInfo = appInfo;

        // The constructor dereferences appInfo here, so it must not be null; the directory under
        // the app cache dir is created when missing.
        final String dir = mAppInfo.getCacheDir() + RECORDER_DIR_PATH;
        mFileUtils = new TTPFileUtils();
        if (!mFileUtils.isFileExist(dir)) {
            mFileUtils.makeDir(dir);
        }

        mBackupRecordList = new ArrayList<>();
        mSaveFilePath = dir + "/" + RECORDER_SAVE_FILE;
        mSendFilePath = dir + "/" + RECORDER_SEND_FILE;

        //instantiate the client
        mCredentialsProvider = credentials;
        mRegion = region;
        mStream = stream;
        // With zero retries the client reports a failed request at once; records are kept in local
        // files for the next submit instead.
        mClient = new AmazonKinesisClient(mCredentialsProvider, new ClientConfiguration().withMaxErrorRetry(0));
        mClient.setRegion(Region.getRegion(mRegion));
        mSendingState = false;
    }

    /**
     * save an entry to the local file for a later submit to kinesis
     *
     * @param record the data to submit
     */
    public synchronized void saveRecord(JSONObject record) {
        // When the file cannot be created, the record is kept in memory and an error record is
        // sent.
        if (!mFileUtils.createNewFileIfNotExist(mSaveFilePath)) {
            sendErrorDirect("Failed to create file " + mSaveFilePath + " adding to backup");
            mBackupRecordList.add(record);
            return;
        }

        // Each record takes one line; submitAllRecords later splits the file on newlines, and
        // JSONObject.toString escapes newlines inside values.
        if (!mFileUtils.appendLine(mSaveFilePath, record.toString())) {
            sendErrorDirect("Failed to append line " + record.toString() + " adding to backup");
            mBackupRecordList.add(record);
        }
    }

    /**
     * submit all records in a batch
     */
    public synchronized void submitAllRecords() {
        Log.w(TAG, "submitAllRecords:: Start address: " + this);
        // Backup records alone do not trigger a send; they wait until one of the files exists.
        if (!mFileUtils.isFileExist(mSaveFilePath) && !mFileUtils.isFileExist(mSendFilePath)) {
            Log.w(TAG, "submitAllRecords:: nothing to submit.");
            return;
        }

        // Because the flag is static, an upload still running on any instance makes this call
        // return without doing anything.
        if (mSendingState) {
            Log.v(TAG, "submitAllRecords:: currently in sending state - abort send.");
            return;
        }
        mSendingState = true;

        try {
            // A send file left by an earlier failed attempt is kept, and the new saved lines are
            // appended to it; the save file is removed only after that append succeeds, so its
            // lines are never lost.
            if (mFileUtils.isFileExist(mSendFilePath)) {
                String saveData = mFileUtils.getStringFromFile(mSaveFilePath);
                if (saveData != null && !saveData.isEmpty()) {
                    if (mFileUtils.appendLine(mSendFilePath, saveData)) {
                        mFileUtils.removeFile(mSaveFilePath);
                    } else {
                        sendErrorDirect("Failed to append save data to send data save length is " + saveData.length());
                    }
                }
            } else {
                // Here the save file must exist, since the check above found no send file;
                // renaming it turns it into the batch to send, and on failure the flag is cleared
                // before returning.
                if (!mFileUtils.rename(mSaveFilePath, mSendFilePath)) {
                    Log.v(TAG, "submitAllRecords:: Failed to rename file.");
                    sendErrorDirect("Failed to rename save to send");
                    mSendingState = false;
                    return;
                }
            }

            String allRecords = mFileUtils.getStringFromFile(mSendFilePath);
            final List<PutRecordsRequestEntry> entries = new ArrayList<>();
            final List<JSONObject> recordList = new ArrayList<>();
            // Sums string lengths in chars, not encoded bytes; it is only used in the log line
            // below.
            int totalByteSize = 0;

            if (allRecords != null && !allRecords.isEmpty()) {
                String[] recordsArr = allRecords.split("\n");
                if (recordsArr.length > 0) {
                    // A line that is not valid JSON is reported and left out of entries, so it is
                    // not uploaded.
                    for (String record : recordsArr) {
                        try {
                            JSONObject json = new JSONObject(record);
                            final PutRecordsRequestEntry entry = new PutRecordsRequestEntry();

                            totalByteSize += record.length();
                            entry.setData(ByteBuffer.wrap(json.toString().getBytes()));
                            // A random partition key per record spreads records over shards, so no
                            // ordering between them is kept.
                            entry.setPartitionKey(UUID.randomUUID().toString());

                            entries.add(entry);
                            // recordList stays parallel to entries, so one index names the same
                            // record in both; this maps failed result entries and unsent tails
                            // back to their JSON.
                            recordList.add(json);
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to parse an entry - " + record + ". exception - " + e.getMessage());
                            sendErrorDirect("Failed to parse an entry - " + record + ". exception - " + e.getMessage());
                        }
                    }
                }

                // Runs only when the send file had content; the backup list is then cleared
                // because recordList now owns those records.
                if (mBackupRecordList.size() > 0) {
                    for (JSONObject record : mBackupRecordList) {
                        final PutRecordsRequestEntry entry = new PutRecordsRequestEntry();

                        totalByteSize += record.toString().length();
                        entry.setData(ByteBuffer.wrap(record.toString().getBytes()));
                        entry.setPartitionKey(UUID.randomUUID().toString());

                        entries.add(entry);
                        recordList.add(record);
                    }

                    mBackupRecordList.clear();
                }
            }

            Log.v(TAG, "Record num to send " + entries.size() + " total byte size " + totalByteSize);

            if (!entries.isEmpty()) {
                //put the data async
                final Thread sendThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Counts records whose batch request returned; after the loop or an
                        // exception it marks the first record not yet sent.
                        int firstRecordIdx = 0;
                        try {
                            // Runs size/128 + 1 times: 300 entries give i = 0..2 with batches 128,
                            // 128, 44, while 256 entries give a third pass with 0 left, which
                            // breaks.
                            for (int i = 0; i <= entries.size() / MAX_RECORDS_TO_SEND; ++i) {
                                // Takes the smaller of the remaining count and 128: with 300
                                // entries and firstRecordIdx 256, this gives 44.
                                int recordsToSend = (entries.size() - firstRecordIdx < MAX_RECORDS_TO_SEND) ? (entries.size() - firstRecordIdx) : MAX_RECORDS_TO_SEND;
                                // no records left when the count is a multiple of the batch size
                                if (recordsToSend == 0) {
                                    break;
                                }

                                // Both lists are subList views over the same range, so result
                                // position currentIdx matches the JSON at the same offset.
                                List<PutRecordsRequestEntry> batchEntries = entries.subList(firstRecordIdx, firstRecordIdx + recordsToSend);
                                List<JSONObject> failedRecordsMappingList = recordList.subList(firstRecordIdx, firstRecordIdx + recordsToSend);
                                PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
                                putRecordsRequest.setStreamName(mStream);
                                putRecordsRequest.setRecords(batchEntries);
                                // Throws on a service or client failure, which skips the rest of
                                // the loop and leaves firstRecordIdx at this batch.
                                PutRecordsResult putRecordsResult = mClient.putRecords(putRecordsRequest);

                                // A partial failure does not throw; result entries come in request
                                // order, and each entry with an error code is reported and
                                // re-saved to the save file.
                                if (putRecordsResult.getFailedRecordCount() > 0) {
                                    Log.v(TAG, "submitAllRecords::failed records count = " + putRecordsResult.getFailedRecordCount());
                                    int currentIdx = 0;

                                    for (; currentIdx < putRecordsResult.getRecords().size(); ++currentIdx) {
                                        PutRecordsResultEntry resultEntry = putRecordsResult.getRecords().get(currentIdx);

                                        if (resultEntry.getErrorCode() != null) {
                                            sendErrorDirect("submit failed for  - " + failedRecordsMappingList.get(currentIdx).toString() + ". error - " + resultEntry.getErrorCode());
                                            saveRecord(failedRecordsMappingList.get(currentIdx));
                                        }
                                    }
                                }

                                Log.v(TAG, "submitAllRecords:: submitted " + (putRecordsResult.getRecords().size() - putRecordsResult.getFailedRecordCount()) + " records.");
                                // Advanced only after a request returns, so a batch whose call
                                // threw still counts as unsent.
                                firstRecordIdx += recordsToSend;
                            }

                            //remove the file that was posted successfully
                            mFileUtils.removeFile(mSendFilePath);
                        } catch (AmazonServiceException ase) {
                            // Records from firstRecordIdx on are handled after the catch blocks;
                            // failed entries of earlier batches were already re-saved in the loop.
                            Log.e(TAG, "failed to submit records. They will all be saved until the next attempt to submit. Exception - " + ase.getMessage());
                            sendErrorDirect("Failed to submit records. They will all be saved until the next attempt to submit. Exception - " + ase.getMessage());
                        } catch (AmazonClientException ace) {
                            Log.e(TAG, "failed to submit records. They will all be saved until the next attempt to submit. Exception - " + ace.getMessage());
                            sendErrorDirect("Failed to submit records. They will all be saved until the next attempt to submit. Exception - " + ace.getMessage());
                        }

                        // After a failure, the records not yet sent (backup records included) go back
                        // to the save file and the send file is dropped, so sent batches are not sent
                        // again.
                        if (firstRecordIdx < recordList.size()) {
                            mFileUtils.removeFile(mSendFilePath);
                            // saveRecord is synchronized on this recorder and falls back to the
                            // backup list when the file write fails, so none of these records is
                            // dropped.
                            for (JSONObject record : recordList.subList(firstRecordIdx, recordList.size())) {
                                saveRecord(record);
                            }
                        }

                        // Cleared only here on the thread's path, so submits made during the
                        // upload return early.
                        mSendingState = false;
                    }
                });

                sendThread.start();
            } else {
                // No valid entries, so no thread starts; the send file is left in place for the
                // next call.
                mSendingState = false;
            }

        } catch (Exception ex) {
            // Covers failures while preparing records, before any thread starts; clearing the flag
            // lets the next call try again.
            Log.e(TAG, "submitAllRecords:: failed to prepare records. Exception - " + ex.getMessage());
            mSendingState = false;
        }
    }

    /**
     * directly send error to kinesis for submit records issues.
     *
     * @param error the error string.
     */
    private void sendErrorDirect(final String error) {
        // Without a stream there is nowhere to send the error, so it is dropped.
        if (mStream == null || mClient == null) {
            return;
        }

        // The network call runs on its own thread, so callers, including the synchronized methods,
        // do not wait for it.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("error", error);
                    json.put("uniqueIndex", UUID.randomUUID().toString());
                    json.put("eventName", "TTKinesisRecorderError");
                    json.put("type", "logEvent");
                    json.put("bundleID", mAppInfo.getAppId());
                    json.put("appVersion", mAppInfo.getAppVer());
                    // Local time with millisecond precision and a numeric zone offset, formatted
                    // with US locale so digits and symbols do not depend on device settings.
                    DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withLocale(Locale.US);
                    json.put("time", new DateTime().toString(fmt));

                    try {
                        PutRecordRequest request = new PutRecordRequest();
                        request.setStreamName(mStream);
                        request.setData(ByteBuffer.wrap(json.toString().getBytes()));
                        request.setPartitionKey(UUID.randomUUID().toString());

                        // A single PutRecord call; on failure the error is only logged, not saved
                        // or retried.
                        mClient.putRecord(request);
                    } catch (AmazonServiceException ase) {
                        Log.e(TAG, "failed to submit records. Exception - " + ase.getMessage());
                    } catch (AmazonClientException ace) {
                        Log.e(TAG, "failed to submit records. Exception - " + ace.getMessage());
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to create json object.");
                }
            }
        });

        try {
            thread.start();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}

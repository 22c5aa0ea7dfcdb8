package com.selsadex.mentemobile.businesslayer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsadex.mentemobile.datalayer.DevicesDataAccess;
import com.selsadex.mentemobile.datalayer.entities.Device;
import com.selsadex.mentemobile.datalayer.entities.Note;
import com.selsadex.mentemobile.datalayer.entities.ProductSettings;
import com.selsadex.mentemobile.datalayer.entities.SFTPCredentials;
import com.selsadex.mentemobile.datalayer.entities.Session;
import com.selsadex.mentemobile.datalayer.entities.User;
import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Helper class for synchronizing data between the API database and the local SQLite database
 */
public class DataSynchronisation {

    private static final String LOG_TAG = "DataSynchronisation";

    /**
     * @param context  Context
     * @param userId   User id
     * @param token    Token
     * @param activity Activity
     */
    public static boolean SynchroniseData(Context context, int userId, String token, Activity activity) {
        // Runs user, then devices, then sessions. Sessions look up devices in the local table that
        // the devices step rewrites. An exception stops the remaining steps and returns false.
        // Failures that a step only logs still return true.
        boolean successfulSynchronisation;
        try {
            SynchroniseUserDetails(context, userId, token, activity);
            SynchroniseDevices(context, userId, token, activity);
            SynchroniseSessions(context, token, activity);
            successfulSynchronisation = true;
        } catch (Exception e) {
            successfulSynchronisation = false;
            Log.e(LOG_TAG, "Error in synchronisation");
        }

        return successfulSynchronisation;
    }

    /**
     * @param context  Context
     * @param token    Token
     * @param activity Activity
     */
    private static void SynchroniseSessions(Context context, String token, Activity activity) {
        // Sessions whose device is unknown locally or of type "3.0" are deleted without upload.
        // Sessions with length below 1 are also deleted. If the cloud insert returns -1, the
        // session is kept for a later run.
        ArrayList<Session> listSessions = Session.GetSessions(context);

        SFTPCredentials sftpCredentials = APIRequests.GetSFTPCredentials(context, token, activity);
        // One SFTP manager, from a single credentials request, serves every session in the loop.
        SFTPManager sftpManager = new SFTPManager(sftpCredentials.getUsername(), sftpCredentials.getPassword(), sftpCredentials.getIPAddress());

        for (Session session : listSessions) {
            Device d = new DevicesDataAccess().GetDevice(context, session.getDeviceID());
            if (d != null && !d.getDeviceType().equals(Helper.MENTE_3_DEVICE_TYPE)) {
                if (session.getSessionLength() >= 1) {
                    int cloudSessionId = APIRequests.InsertMente2Session(context, Helper.TOKEN, session, activity);
                    if (cloudSessionId > -1) {
                        // Keep the local id before overwriting it. Notes, the CSV file name and
                        // the local delete all key on the local id.
                        int internalSessionId = session.getSessionID();
                        session.setSessionID(cloudSessionId);

                        //Insert notes for the session with the SessionID
                        SynchroniseSessionNotes(context, internalSessionId, cloudSessionId, activity);

                        //Upload the RawEEG file to the cloud
                        File fileUploaded = SynchroniseRawEEGFile(sftpManager, internalSessionId, cloudSessionId, session.getUserID(), context, activity);

                        // A null result covers a missing local file, an exception during upload and a
                        // failed InsertRawEEG. Only when the file is missing is the session deleted.
                        if (fileUploaded != null) {
                            boolean fileDeleted = DeleteFile(fileUploaded);
                            if (fileDeleted) {
                                Log.i(LOG_TAG, "Session RawEEG file deleted");
                                Session.DeleteSessionBySessionId(context, internalSessionId);
                            } else {
                                Log.e(LOG_TAG, "Session RawEEG file NOT deleted");
                            }
                        } else if (!new File(Helper.MENTE_BASE_PATH + internalSessionId + ".csv").exists()) { //File does not exist in the directory. Delete session locally
                            Session.DeleteSessionBySessionId(context, internalSessionId);
                        }
                    } else {
                        Log.i(LOG_TAG, "Session is not inserted into clouds");
                    }
                } else { //Session is too short; Delete locally
                    Session.DeleteSessionBySessionId(context, session.getSessionID());
                }
            } else {
                int sessionId = session.getSessionID();
                Session.DeleteSessionBySessionId(context, sessionId);
            }
        }
        sftpManager.Close();
    }

    /**
     * Notes are sent one by one. Once every note has been sent, the session's notes are deleted by
     * session id, so a note the API refuses is not kept for a later session with the same local id.
     */
    private static void SynchroniseSessionNotes(Context context, int internalSessionId, int cloudSessionId, Activity activity) {
        ArrayList<Note> listNotes = Note.GetNotesBySessionId(context, internalSessionId);
        for (Note note : listNotes) {
            long insertedNoteId = APIRequests.InsertSessionNote(context, Helper.TOKEN, cloudSessionId, note.getDescription(),
                    note.getSessionTime(), activity);

            if (insertedNoteId == -1) { //Note is not inserted in the cloud DB
                Log.e(LOG_TAG, "Session note NOT inserted to the cloud database");
            }
        }
        Note.DeleteNoteBySessionId(context, internalSessionId);
    }

    private static void SynchroniseUserDetails(Context context, int userId, String token, Activity activity) {

        User internalUser = User.GetUser(context);

        User user = APIRequests.GetUser(userId, token, context, activity);
        if (user != null) {
            // The record fetched from the API keeps the locally stored password. If there is no
            // local user, the exception ends the whole synchronisation.
            user.setPassword(internalUser.getPassword());

            //Update user details
            long insertUserValue = User.InsertUser(context, user);
            if (insertUserValue != -1) {
                Log.i(LOG_TAG, "User details updated");
            } else {
                Log.e(LOG_TAG, "User details NOT updated");
            }
        } else {
            Log.i(LOG_TAG, "User is NULL");
        }
    }

    private static void SynchroniseDevices(Context context, int userId, String token, Activity activity) {
        // Product id 1 is used for both the devices and the product settings requests.
        int productId = 1;
        ArrayList<Device> devices = APIRequests.GetDevices(userId, token, productId, context, activity);
        ArrayList<ProductSettings> productSettings = APIRequests.GetProductSettings(productId, token, context, activity);

        //Delete the previous devices
        Device.DeleteAllDevices(context);

        //Insert the new devices
        long insertedRecords = Device.InsertDevices(context, devices, productSettings);
        if (insertedRecords == -1) {
            Log.e(LOG_TAG, "Error inserting details in the internal database");
        }
    }

    /**
     * Returns the local file when it was already on the server, or after uploading it and
     * inserting it with InsertRawEEG. Returns null when no local file exists, InsertRawEEG fails
     * or anything throws.
     */
    private static File SynchroniseRawEEGFile(SFTPManager sftpManager, int internalSessionId, int cloudSessionId, int userId, Context context, Activity activity) {
        ChannelSftp channelSftp = sftpManager.GetChannelSftp();
        try {
            File sourceFile = new File(Helper.MENTE_BASE_PATH + internalSessionId + ".csv");
            if (sourceFile.exists()) {
                //Upload the rawEEG file
                String sourcePath = sourceFile.getAbsolutePath();
                // Remote layout is base + userId + "/1/" + cloudSessionId + ".csv".
                String destinationPath = Helper.RAW_EEG_BASE_CLOUD_DIRECTORY + userId + "/1/" + cloudSessionId + ".csv";

                channelSftp.cd(Helper.RAW_EEG_BASE_CLOUD_DIRECTORY + userId + "/1/");

                Vector<ChannelSftp.LsEntry> csvList = channelSftp.ls("*.csv");
                boolean isFileExisting = false;

                /*Iterate through list of files in the directory
                 * If file exists; Set isFileExisting to true
                 */
                for (ChannelSftp.LsEntry entry : csvList) {
                    Log.e(LOG_TAG, entry.toString());
                }

                for (ChannelSftp.LsEntry entry : csvList) {
                    Log.e(LOG_TAG, entry.getFilename());
                    if (entry.getFilename().equals(cloudSessionId + ".csv")) {
                        isFileExisting = true;
                        break;
                    }
                }

                if (!isFileExisting) {
                    Log.i(LOG_TAG, "rawEEG file does not exist on SFTP. Preparing to upload file..");

                    channelSftp.put(sourcePath, destinationPath);

                    //Insert an entry in the cloud database
                    boolean rawEEGInserted = APIRequests.InsertRawEEG(context, cloudSessionId, Helper.TOKEN, destinationPath, activity);
                    if (rawEEGInserted) {
                        Log.i(LOG_TAG, "rawEEG inserted to the cloud database");
                        return sourceFile;
                    } else {
                        Log.e(LOG_TAG, "rawEEG NOT inserted to the cloud database");
                        return null;
                    }


                }
                return sourceFile;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in Synchronise Raw EEG Files");
            e.getMessage();
            e.printStackTrace();
        }
        return null;
    }

    private static boolean DeleteFile(File file) {
        return file.delete();
    }
}

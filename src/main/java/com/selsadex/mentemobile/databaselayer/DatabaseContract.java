package com.selsadex.mentemobile.databaselayer;

import android.provider.BaseColumns;

/**
 * These names must match the CREATE TABLE statements in DatabaseHelper.onCreate. Because onUpgrade
 * does nothing, renaming a constant leaves installed databases with the old column name.
 */
public class DatabaseContract {


    /**
     * The DatabaseContract class defines a contract which defines the information of the tables and columns of the device database.
     **/
    public static final class DeviceEntry implements BaseColumns{

        public static final String TABLE_NAME = "Devices";
        /**
         * Tables are keyed by COLUMN_ID ("ID"); the _ID column inherited from BaseColumns is never
         * declared by onCreate.
         */
        public static final String COLUMN_ID = "ID"; //Integer Column
        public static final String COLUMN_SERIAL_NUMBER = "SerialNumber"; //String Column
        public static final String COLUMN_SAMPLE_RATE = "SampleRate"; //Integer Column
        public static final String COLUMN_CONVERSION_FACTOR = "ConversionFactor"; //Double Column
        public static final String COLUMN_MINIMUM_VOLTAGE = "MinimumVoltage"; //Double Column
        public static final String COLUMN_MAXIMUM_VOLTAGE = "MaximumVoltage"; //Double Column
        public static final String COLUMN_DEVICE_TYPE = "DeviceType"; //String Column
        public static final String COLUMN_SESSION_THRESHOLD = "SessionThreshold"; //Integer Column
        public static final String COLUMN_FULL_SESSION_LENGTH = "FullSessionLength"; //Integer Column

    }

    /**
     * The DatabaseContract class defines a contract which defines the information of the tables and columns of the user database.
     **/
    public static final class UserEntry implements BaseColumns {
        public static final String TABLE_NAME = "Users";
        public static final String COLUMN_ID = "ID"; // Integer Column
        public static final String COLUMN_NAME = "Name"; // String Column
        public static final String COLUMN_SURNAME = "Surname"; // String Column
        public static final String COLUMN_GENDER = "Gender"; // String Column
        /**
         * Created as INTEGER NOT NULL by onCreate.
         */
        public static final String COLUMN_DATE_OF_BIRTH = "DateOfBirth";
        public static final String COLUMN_CONTACT_NUMBER = "ContactNumber"; // String Column
        public static final String COLUMN_EMAIL = "Email"; // String Column
        public static final String COLUMN_COUNTRY_ID = "CountryID"; // Integer
        public static final String COLUMN_REGION_ID = "RegionID"; // Integer
        public static final String COLUMN_SECURITY_QUESTION_ID = "SecurityQuestionID"; // Interger
        public static final String COLUMN_SECURITY_ANSWER = "SecurityAnswer"; // String
        public static final String COLUMN_MEDICAL_CONDITION = "MedicalCondition"; //String
        public static final String COLUMN_USERNAME = "Username"; //String
        public static final String COLUMN_PASSWORD = "Password"; //String
        public static final String COLUMN_SERIAL_NUMBER = "SerialNumber"; //String
        /**
         * SerialNumber, Pin and IsTcUpdated are the only nullable Users columns. Every other
         * column is NOT NULL with no default, so every insert must supply it.
         */
        public static final String COLUMN_PIN = "Pin"; //Integer
        public static final String COLUMN_IS_TC_UPDATED ="IsTcUpdated"; //Integer
        public static final String COLUMN_RAW_EEG = "RawEEG"; // Integer
    }

    /**
     * The DatabaseContract class defines a contract which defines the information of the tables and columns of the session database.
     **/
    public static final class SessionEntry implements BaseColumns {
        public static final String TABLE_NAME = "Sessions";
        /**
         * Unlike Users and Devices, this key has no ON CONFLICT REPLACE, so inserting an existing
         * ID fails instead of overwriting the row.
         */
        public static final String COLUMN_ID = "ID"; //Integer Column - Primary key
        public static final String COLUMN_PRE_ALPHA = "PreAlpha"; //Double Column
        public static final String COLUMN_PRE_BETA = "PreBeta"; //Double Column
        public static final String COLUMN_PRE_DELTA = "PreDelta"; //Double Column
        public static final String COLUMN_PRE_THETA = "PreTheta"; //Double Column
        public static final String COLUMN_POST_ALPHA = "PostAlpha"; //Double Column
        public static final String COLUMN_POST_BETA = "PostBeta"; //Double Column
        public static final String COLUMN_POST_DELTA = "PostDelta"; //Double Column
        public static final String COLUMN_POST_THETA = "PostTheta"; //Double Column
        /**
         * Created as INTEGER NOT NULL, so the creation date is stored as a number.
         */
        public static final String COLUMN_DATE_CREATED = "DateCreated"; //Integer Column
        public static final String COLUMN_SESSION_LENGTH = "SessionLength"; //Integer Column
        /**
         * No FOREIGN KEY constraint is declared in onCreate, so SQLite does not check that the
         * referenced row exists.
         */
        public static final String COLUMN_DEVICE_ID = "DeviceID"; //Integer Column - Foreign Key
        public static final String COLUMN_STATUS = "Status";//Integer Column - Simple status indicator
        public static final String COLUMN_USER_ID = "UserID"; //Integer Column - Foreign Key
    }

    /**
     * The DatabaseContract class defines a contract which defines the information of the tables and columns of the note database.
     **/
    public static final class NoteEntry implements BaseColumns {
        public static final String TABLE_NAME = "Notes";
        public static final String COLUMN_ID = "ID"; //Integer Column - Primary key
        /**
         * Like the Sessions keys, this link is not enforced by SQLite; deleting a session leaves
         * its notes in place.
         */
        public static final String COLUMN_SESSION_ID  = "SessionID";//Integer Column - Foreign key
        public static final String COLUMN_SESSION_TIME = "SessionTime"; //Integer Column
        public static final String COLUMN_SESSION_NOTE = "SessionNote"; //String Column
    }
}

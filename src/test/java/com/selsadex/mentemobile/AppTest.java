package com.selsadex.mentemobile;

import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.businesslayer.RawEEGData;
import com.selsadex.mentemobile.databaselayer.DatabaseHelper;
import com.selsadex.mentemobile.databaselayer.DatabaseManager;
import com.selsadex.mentemobile.datalayer.entities.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;

import standin.AppHost;
import standin.CloudApi;
import standin.SftpStandIn;
import standin.StartApp;

/**
 * Base of the app's tests: a fresh app and database for each test, the host, and the cloud
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected AppHost host;
    protected CloudApi api;
    protected SftpStandIn sftp;

    @Before
    public void freshApp() throws Exception {
        // The database singletons outlive Robolectric's per-test application.
        setStatic(DatabaseManager.class, "instance", null);
        setStatic(DatabaseHelper.class, "databaseInstance", null);
        RawEEGData.sessionCSVFilePath = null;
        Helper.TOKEN = "null";
        host = new AppHost();
        cloud();
    }

    @After
    public void stopAll() throws Exception {
        host.shutDown();
        api.stop();
        sftp.stop();
    }

    /** Starts the cloud API and SFTP stand-ins and points the app at them: nothing reaches the real hosts. */
    private void cloud() throws Exception {
        api = new CloudApi(0);
        sftp = new SftpStandIn(0);
        StartApp.pointAppAt(api, sftp);
    }

    /** Stores the seed user as a login would, with no cloud involved. */
    protected static User storeUser(boolean termsAccepted) {
        User user = new User("Ada", "Byrne", "Female", "0851234567", "ada.byrne@example.com", "none",
                "ada", "mente123", "blue", "", "", new Date(0), 1, 2, 5, 1, true, termsAccepted);
        User.InsertUser(AppHost.app(), user);
        return user;
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

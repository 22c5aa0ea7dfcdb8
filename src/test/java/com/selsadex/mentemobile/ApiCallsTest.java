/*
 * Calls APIRequests and the local User and SecurityQuestion helpers directly, mostly with a null
 * activity, against the API that AppTest sets up. Each test checks a successful result next to the
 * refusal for a bad input, so both sides of a call's contract are pinned down. Where a token is
 * needed, either Helper.TOKEN from an earlier login or a refused token is passed. The refused
 * token shows that a call falls back to a re-login only when a user is stored.
 */
package com.selsadex.mentemobile;

import android.app.Activity;

import com.selsadex.mentemobile.businesslayer.APIRequests;
import com.selsadex.mentemobile.businesslayer.Helper;
import com.selsadex.mentemobile.datalayer.entities.Country;
import com.selsadex.mentemobile.datalayer.entities.Region;
import com.selsadex.mentemobile.datalayer.entities.SecurityQuestion;
import com.selsadex.mentemobile.datalayer.entities.Session;
import com.selsadex.mentemobile.datalayer.entities.User;
import com.selsadex.mentemobile.presentationlayer.Activity_Login;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Date;

import standin.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The API calls and local calls that no screen uses yet, as a caller would use them. */
public class ApiCallsTest extends AppTest {

    @Test
    public void registerChangePasswordAndRecoverIt() {
        // Registration returns the created user with a positive ID. A second user with the same
        // username but a different email address is refused with null.
        User created = APIRequests.InsertUser(new User("Bo", "Kerr", "Male", new Date(0), 2, 5, 1, "red",
                "0861111111", "bo+kerr@example.com", "bo", "first-pass", 1, 1, "none", "", ""));
        assertTrue(created.getID() > 0);
        assertNull("a taken username is refused", APIRequests.InsertUser(new User("Bo", "Kerr", "Male", new Date(0), 2, 5, 1, "red",
                "0861111111", "bo.kerr@example.com", "bo", "other", 1, 1, "none", "", "")));

        assertNotNull(APIRequests.LogIn("bo", "first-pass", null, AppHost.app()));
        // A wrong old password gives null. The right one gives result 1, after which only the new
        // password logs in.
        assertNull("a wrong old password is refused",
                APIRequests.ChangePassword(created.getID(), Helper.TOKEN, "not-it", "second-pass", AppHost.app(), null));
        User changed = APIRequests.ChangePassword(created.getID(), Helper.TOKEN, "first-pass", "second-pass", AppHost.app(), null);
        assertEquals(1, changed.getResult());
        assertNull(APIRequests.LogIn("bo", "first-pass", null, AppHost.app()));
        assertNotNull(APIRequests.LogIn("bo", "second-pass", null, AppHost.app()));

        // Recovery gives result 1 only when the username and the email address belong together,
        // and null otherwise.
        assertEquals(1, APIRequests.ForgotPassword("bo", "bo+kerr@example.com").getResult());
        assertNull(APIRequests.ForgotPassword("bo", "someone@example.com"));
    }

    @Test
    public void aRefusedTokenWithNoStoredUserGivesNoResult() {
        // With no stored user there are no credentials for a re-login. Every call handed the
        // refused token therefore returns null or an empty list and does not throw.
        String expired = "expired-token";
        assertNull(APIRequests.GetUser(1, expired, AppHost.app(), null));
        assertNull(APIRequests.ChangePassword(1, expired, "mente123", "other-pass", AppHost.app(), null));
        assertTrue(APIRequests.GetDevices(1, expired, 1, AppHost.app(), null).isEmpty());
        assertTrue(APIRequests.GetSessions(1, expired, AppHost.app(), null).isEmpty());
        assertNull(APIRequests.InsertTechnicalSupport(MENTE3_ID, expired, "Pixel", "Android", "15", "1.0", "No sound", 1, AppHost.app(), null));
        assertNull(APIRequests.UpdateUserDetails(1, new User("Ada", "Walsh", "Female", "ada.walsh@example.com", "0850000000", "none", "ada",
                expired, new Date(0), 2, 7), AppHost.app(), null));
        assertNull(APIRequests.GetSFTPCredentials(AppHost.app(), expired, null));
    }

    @Test
    public void countriesAndRegionsStartWithTheirPrompt() {
        // The first entry is the prompt, followed by the API's countries, so three entries means
        // two real ones. An unknown country ID still gives a list holding only the prompt.
        ArrayList<Country> countries = APIRequests.GetCountries();
        assertEquals("Select your country*...", countries.get(0).toString());
        assertEquals("Ireland", countries.get(1).toString());
        assertEquals(3, countries.size());
        ArrayList<Region> regions = APIRequests.GetRegions(2);
        assertEquals(3, regions.size());
        assertEquals("Cork", regions.get(2).toString());
        assertEquals(1, APIRequests.GetRegions(99).size());
    }

    @Test
    public void updateUserDetailsAndSessionsInTheCloud() {
        storeUser(true);
        User details = new User("Ada", "Walsh", "Female", "ada.walsh@example.com", "0850000000", "none", "ada",
                "expired-token", new Date(0), 2, 7);
        // A user is stored, so the refused token is renewed and the update succeeds. The change
        // appears in both the returned user and the cloud record.
        assertEquals("Walsh", APIRequests.UpdateUserDetails(1, details, AppHost.app(), null).getSurname());
        assertEquals("Walsh", api.users.get(0).get("Surname").getAsString());

        // Inserting returns the new session ID. An unknown device ID, 99, returns -1.
        int sessionId = APIRequests.InsertSession(AppHost.app(), 1, Helper.TOKEN, new Date(), 12, null);
        assertTrue(sessionId > 0);
        assertEquals(-1, APIRequests.InsertSession(AppHost.app(), 1, Helper.TOKEN, new Date(), 99, null));
        // The values go in the same argument order as in Activity_Session_Mente3: four post
        // values, four pre values, 2400 seconds, then 1 for a full session.
        Session values = new Session(sessionId, 4, 3, 2, 1, 1, 2, 3, 4, 2400, 1);
        assertTrue(APIRequests.UpdateSession(values, Helper.TOKEN, AppHost.app(), null));
        assertEquals(2400, api.sessions.get(0).get("SessionLength").getAsInt());
        values.setSessionID(9999);
        // An update for a session ID that the cloud does not have returns false.
        assertFalse(APIRequests.UpdateSession(values, Helper.TOKEN, AppHost.app(), null));
    }

    @Test
    public void emailCheckFollowsTheAddressForm() {
        assertTrue(APIRequests.VerifyEmail("ada.byrne@example.com"));
        assertFalse(APIRequests.VerifyEmail("ada.byrne-at-example"));
    }

    @Test
    public void localPasswordUpdateAndSecurityQuestions() {
        storeUser(true);
        // The local update succeeds only for the stored user's ID. ID 2 matches no stored user and
        // returns false.
        assertTrue(User.UpdatePassword(AppHost.app(), "new-pass", 1));
        assertEquals("new-pass", User.GetUser(AppHost.app()).getPassword());
        assertFalse(User.UpdatePassword(AppHost.app(), "new-pass", 2));

        // The security questions are read through an activity context. Seven entries come back,
        // and the first has ID 0, ahead of the first real question.
        Activity activity = Robolectric.buildActivity(Activity_Login.class).setup().get();
        ArrayList<SecurityQuestion> questions = SecurityQuestion.GetSecurityQuestions(activity);
        assertEquals(7, questions.size());
        assertEquals(0, questions.get(0).getSecurityQuestionID());
        assertEquals("What is your favourite colour?", questions.get(1).toString());
    }
}

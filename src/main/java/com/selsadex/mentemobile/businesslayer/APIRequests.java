/*
 * Wraps every call the app makes to its REST back end. Each static method builds a URL from
 * Helper.API_BASE_URL, serialises any body with Gson, sends it through APIHelper.MakeHttpRequest
 * and inspects the JSONArray that comes back. The server reports failures as an object carrying a
 * key such as "Error 401", so each method tests those keys before it deserialises an entity or
 * reads a single field. LogIn stores the new token in the shared static Helper.TOKEN. Most
 * authenticated methods answer a 401 by logging in again with the stored user's credentials and
 * calling themselves with that token. Exceptions are caught, logged and turned into null, false,
 * -1 or a partial list.
 */
package com.selsadex.mentemobile.businesslayer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsadex.mentemobile.datalayer.entities.Authorisation;
import com.selsadex.mentemobile.datalayer.entities.Country;
import com.selsadex.mentemobile.datalayer.entities.Device;
import com.selsadex.mentemobile.datalayer.entities.Note;
import com.selsadex.mentemobile.datalayer.entities.PlatformLogging;
import com.selsadex.mentemobile.datalayer.entities.ProductSettings;
import com.selsadex.mentemobile.datalayer.entities.RawEEG;
import com.selsadex.mentemobile.datalayer.entities.Region;
import com.selsadex.mentemobile.datalayer.entities.SFTPCredentials;
import com.selsadex.mentemobile.datalayer.entities.Session;
import com.selsadex.mentemobile.datalayer.entities.TechnicalSupport;
import com.selsadex.mentemobile.datalayer.entities.TermsAndConditions;
import com.selsadex.mentemobile.datalayer.entities.Token;
import com.selsadex.mentemobile.datalayer.entities.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state. The only state its methods share is the static Helper.TOKEN, which
 * LogIn writes and every re-authorisation retry reads.
 */
public class APIRequests {

    /**
     * Every log line here starts with this tag. Error logs append the method name in parentheses
     * and the error key, giving tags such as "APIRequests (GetUser): Error 401".
     */
    private static final String LOG_TAG = "APIRequests";


    /**
     * Posts the credentials to the authorise endpoint and deserialises the single response object
     * into an Authorisation when it carries no handled error key. On success it overwrites
     * Helper.TOKEN and then records the device platform through InsertPlatformLogging. It returns
     * null on a 400, 401 or 500 key, on a response that is null or does not have exactly one
     * element, or on an exception. Helper.TOKEN is not touched when an error key is found.
     */
    public static Authorisation LogIn(String username, String password, Activity activity, Context context) {

        Authorisation authorisation = null;

        try {

            String url = Helper.API_BASE_URL + "authorise";
            String requestType = "POST";

            // The request is serialised with a Gson that has no date format set. Only the response
            // parsing below configures Helper.DATE_FORMAT.
            Gson gson = new Gson();
            String json = gson.toJson(new User(username, password));

            JSONArray jsonAccount = APIHelper.MakeHttpRequest(requestType, url, json);
            // A result is accepted only from a one-element array. An empty or longer array, or a
            // null response, leaves authorisation null.
            if (jsonAccount != null && jsonAccount.length() == 1) {
                // get first JSONObject from JSONArray
                JSONObject obj = jsonAccount.getJSONObject(0);
                // Each error branch only logs and leaves authorisation null, so the caller sees a
                // failed login without learning which code came back.
                if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                    Log.e(LOG_TAG + " (Authorise): Error 401", "Unauthorised Request");
                } else if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (Authorise): Error 400", "Some required fields were missing.");
                } else if (obj.has("Error 500") && obj.get("Error 500") != null) {
                    Log.i(LOG_TAG + " (Authorise): Error 500", "Internal Server Error.");
                }
                else {
                    // The response is parsed with Helper.DATE_FORMAT, so any date strings in it
                    // are read in the same format the other calls here use.
                    GsonBuilder builder = new GsonBuilder();
                    builder.setDateFormat(Helper.DATE_FORMAT);
                    gson = builder.create();

                    // get Authorisation object from JSON Object
                    authorisation = gson.fromJson(obj.toString(), Authorisation.class);
                    // The token must be stored before InsertPlatformLogging runs, because that
                    // call and any retry inside it read Helper.TOKEN. InsertPlatformLogging can
                    // call LogIn again on a 401, so these two methods can recurse into each other.
                    Helper.TOKEN = authorisation.getToken();
                    // InsertPlatformLogging returns -1 when the platform log could not be
                    // recorded. The login still counts as successful because authorisation is
                    // already non-null.
                    authorisation.setPlatformLoggingID(InsertPlatformLogging(Helper.TOKEN, activity, context));
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "LogIn Error" +ex.getMessage());
            ex.printStackTrace();
        }

        // Null here means the login failed for any reason. Every re-authorisation path in this
        // class tests exactly this value to choose between retrying and calling
        // Helper.SendUnauthorisedToLogin.
        return authorisation;
    }

    /**
     * Creates an account by posting the whole User, serialised with Helper.DATE_FORMAT. No token
     * is involved, so there is no re-authorisation path: 400, 500 and 503 are logged and give
     * null, as does any exception. On success the returned User is parsed from the server's
     * response object, so it reflects what the server sent rather than the argument.
     */
    public static User InsertUser(User user) {

        User returnInsertUserResult = null;

        try {

            String url = Helper.API_BASE_URL + "users";
            String requestType = "POST";
            // JSON for parsing
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Helper.DATE_FORMAT);
            Gson gson = builder.create();

            // The same dated Gson serialises the request and later parses the response, so dates
            // go out and come back in one format.
            String json = gson.toJson(user);

            JSONArray jsonAccount = APIHelper.MakeHttpRequest(requestType, url, json);
            if (jsonAccount != null && jsonAccount.length() == 1) {
                JSONObject obj = jsonAccount.getJSONObject(0);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (InsertUser): Error 400", "Some required fields were missing.");
                } else if (obj.has("Error 500") && obj.get("Error 500") != null) {
                    Log.i(LOG_TAG + " (InsertUser): Error 500", "Internal Server Error.");
                } else if (obj.has("Error 503") && obj.get("Error 503") != null) {
                    Log.i(LOG_TAG + " (InsertUser): Error 503", "Internal Server Error.");
                }
                else {

                    // get User object from JSON Object
                    returnInsertUserResult = gson.fromJson(obj.toString(), User.class);
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "InsertUser Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return returnInsertUserResult;
    }

    /**
     * Fetches one user, sending the token in the query string. On a 401 it loads the stored user,
     * logs in again and calls itself with the refreshed Helper.TOKEN. If that login fails,
     * Helper.SendUnauthorisedToLogin is called and null is returned. A 400 or 503 returns null;
     * otherwise the object is parsed as a User.
     */
    public static User GetUser(int userID, String token, Context context, Activity activity) {

        User user = null;

        try {

            // For example, userID 42 and token abc give API_BASE_URL followed by
            // "users/42?Token=abc". The token is concatenated as given.
            String url = Helper.API_BASE_URL + "users/" + userID + "?Token=" + token;

            JSONArray jsonAccount = APIHelper.MakeHttpRequest("GET", url, null);
            if (jsonAccount != null && jsonAccount.length() == 1) {
                // get first JSONObject from JSONArray
                JSONObject obj = jsonAccount.getJSONObject(0);

                if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                    Log.e(LOG_TAG + " (GetUser): Error 401", "Unauthorised Request");

                    // Attempt to re-authorise
                    User storedUser = User.GetUser(context);
                    if (storedUser != null) {

                        Log.i(LOG_TAG, "Attempting to re-authorise");
                        Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                        if (authorisation != null) {
                           // The retry passes Helper.TOKEN rather than the token argument, because
                           // LogIn has just replaced it. Resending the old token would get the
                           // same 401 back.
                           return GetUser(userID, Helper.TOKEN, context, activity);
                        } else {
                            // Reached only when stored credentials exist but the login with them
                            // fails. Null then tells the caller the fetch did not happen.
                            Helper.SendUnauthorisedToLogin(context, activity);
                            return null;
                        }
                    }
                    // With no stored credentials, null is returned with no retry and without
                    // calling Helper.SendUnauthorisedToLogin.
                    return null;


                } else {
                    if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                        Log.i(LOG_TAG + " (GetUser): Error 400", "Some required fields were missing.");
                        return null;
                    } else if (obj.has("Error 503") && obj.get("Error 503") != null) {
                        Log.i(LOG_TAG + " (GetUser): Error 503", "Service is currently unavailable.");
                        return null;
                    }
                }

                // Reached only when none of the checked error keys was present, so the object is
                // taken to hold user fields.
                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat(Helper.DATE_FORMAT);
                Gson gson = builder.create();

                // get User object from JSON Object
                user = gson.fromJson(obj.toString(), User.class);
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "GetUser Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return user;
    }

    /**
     * Changes a password with a PUT whose path holds the user ID and whose body holds the token
     * and both passwords. A 401 triggers the same re-login and self-call as GetUser. A 400, 503 or
     * 500 returns null, and a failed re-login also calls Helper.SendUnauthorisedToLogin. Otherwise
     * the response object is parsed back as the User.
     */
    public static User ChangePassword(int userID, String token, String password , String newPassword, Context context, Activity activity) {

        User user = null;

        try {

            String url = Helper.API_BASE_URL + "users/" + userID + "/password";
            String requestType = "PUT";

            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Helper.DATE_FORMAT);
            Gson gson = builder.create();

            // Passes the token, the new password and the current password, in that order, to a
            // User constructor. Unlike GetUser, the token travels in this body and not in the URL.
            String json = gson.toJson(new User(token, newPassword, password));

            // Sending a PUT request to: http://[yoursite]/api/users/[user ID]/password
            JSONArray jsonAccount = APIHelper.MakeHttpRequest(requestType, url, json);
            if (jsonAccount != null && jsonAccount.length() == 1) {
                // get first JSONObject from JSONArray
                JSONObject obj = jsonAccount.getJSONObject(0);

                if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                    Log.e(LOG_TAG + " (ChangePassword): Error 401", "Unauthorised Request");

                    // Attempt to re-authorise
                    User storedUser = User.GetUser(context);
                    if (storedUser != null) {

                        Log.i(LOG_TAG, "Attempting to re-authorise");
                        Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                        if (authorisation != null) {
                            // The retry rebuilds the body from the refreshed Helper.TOKEN, while
                            // both password arguments are passed through unchanged.
                            return ChangePassword(userID, Helper.TOKEN, password, newPassword, context, activity);
                        } else {
                            Helper.SendUnauthorisedToLogin(context, activity);
                            return null;
                        }
                    }
                    return null;


                } else if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (ChangePassword): Error 400", "Some required fields were missing.");
                    return null;
                } else if (obj.has("Error 503") && obj.get("Error 503") != null) {
                    Log.i(LOG_TAG + " (ChangePassword): Error 503", "Service is currently unavailable.");
                    return null;
                } else if (obj.has("Error 500") && obj.get("Error 500") != null) {
                    Log.i(LOG_TAG + " (ChangePassword): Error 500", "Internal Server Error.");
                    return null;
                }

                // get User object from JSON Object
                user = gson.fromJson(obj.toString(), User.class);
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "ChangePassword Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return user;
    }

    /**
     * Requests a password reset by username and email without any token. There is no
     * re-authorisation: a 401, 400 or 503 is logged and returns null. Any other single response
     * object is parsed as a User.
     */
    public static User ForgotPassword(String username, String email) {

        User user = null;

        try {

            // Both values are URL-encoded as UTF-8 before they are placed in the query string. For
            // example, "a b@c" becomes "a+b%40c", so spaces and @ cannot break the URL.
            String url = Helper.API_BASE_URL + "forgot-password" + "?Username=" + URLEncoder.encode(username, "UTF-8") + "&Email=" + URLEncoder.encode(email, "UTF-8");

            JSONArray jsonAccount = APIHelper.MakeHttpRequest("GET", url, null);
            if (jsonAccount != null && jsonAccount.length() == 1) {
                // get first JSONObject from JSONArray
                JSONObject obj = jsonAccount.getJSONObject(0);

                // A 401 is only logged here, because this request carries no token that a re-login
                // could refresh.
                if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                    Log.e(LOG_TAG + " (ForgotPassword): Error 401", "Unauthorised Request");
                    return null;
                } else if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (ForgotPassword): Error 400", "Some required fields were missing.");
                    return null;
                } else if (obj.has("Error 503") && obj.get("Error 503") != null) {
                    Log.i(LOG_TAG + " (ForgotPassword): Error 503", "Service is currently unavailable.");
                    return null;
                }

                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat(Helper.DATE_FORMAT);
                Gson gson = builder.create();

                // get User object from JSON Object
                user = gson.fromJson(obj.toString(), User.class);
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "ForgotPassword Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return user;
    }

    /**
     * Fetches the terms and parses each returned object in turn, so with several objects the last
     * one is returned. For example, an array of two gives the second. An empty array leaves the
     * result null. If MakeHttpRequest returns null, the length call throws, the catch logs it and
     * null is returned.
     */
    public static TermsAndConditions GetLatestTermsAndConditions() {

        TermsAndConditions termsAndConditions = null;

        try {

            String url = Helper.API_BASE_URL + "terms&conditions";

            JSONArray jsonAccount = APIHelper.MakeHttpRequest("GET", url, null);
            for (int i = 0; i < jsonAccount.length(); i++) {
                // get JSONObject from JSONArray
                JSONObject obj = jsonAccount.getJSONObject(i);

                // An Error 204 object at any position returns null, even if earlier objects were
                // already parsed.
                if (obj.has("Error 204") && obj.get("Error 204") != null)  {
                    Log.i(LOG_TAG + " (GetLatestTermsAndConditions): Error 204", "No data has been found.");
                    return null;
                }

                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat(Helper.DATE_FORMAT);
                Gson gson = builder.create();

                // get TermsAndConditions object from JSON Array
                termsAndConditions = gson.fromJson(obj.toString(), TermsAndConditions.class);
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "GetLatestTermsAndConditions Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return termsAndConditions;
    }

    /**
     * Returns a list whose first entry is a fixed prompt Country, followed by one Country per
     * returned object. Each handled error key (400, 204, 500) returns null. An exception instead
     * returns the list built so far, which holds at least the prompt entry.
     */
    public static ArrayList<Country> GetCountries() {

        ArrayList<Country> countries = null;

        try {

            countries = new ArrayList<>();
            // The prompt is added before the request, so in any list this method returns it sits
            // at index 0 with ID 1.
            Country firstCountry = new Country(1, "Select your country*...");
            countries.add(firstCountry);

            String url = Helper.API_BASE_URL + "countries";

            JSONArray jsonAccount = APIHelper.MakeHttpRequest("GET", url, null);
            for (int i = 0; i < jsonAccount.length(); i++) {
                // get JSONObject from JSONArray
                JSONObject obj = jsonAccount.getJSONObject(i);

                // These error returns discard the list, including the prompt already added. Only
                // the exception path hands back a partial list.
                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (GetCountries): Error 400", "Some required fields were missing.");
                    return null;
                } else if (obj.has("Error 204") && obj.get("Error 204") != null)  {
                    Log.i(LOG_TAG + " (GetCountries): Error 204", "No data has been found.");
                    return null;
                } else if (obj.has("Error 500") && obj.get("Error 500") != null) {
                    Log.i(LOG_TAG + " (GetCountries): Error 500", "Internal Server Error.");
                    return null;
                }

                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat(Helper.DATE_FORMAT);
                Gson gson = builder.create();

                // get Country object from JSON Array
                Country country = gson.fromJson(obj.toString(), Country.class);

                // Countries are appended in server order after the prompt. For example, three
                // returned objects give a list of four entries.
                countries.add(country);
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "GetCountries Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return countries;
    }

    /**
     * Same shape as GetCountries, but for the regions of one country, whose ID goes into the path.
     * The list is created before anything can throw and every exit returns it, so this method
     * never returns null.
     */
    public static ArrayList<Region> GetRegions(int countryID) {

        ArrayList<Region> regions = null;

        try {

            regions = new ArrayList<>();
            // The prompt Region is always at index 0, so a list of size 1 means no region came
            // back.
            Region firstRegion = new Region(1, "Select your region*...");
            regions.add(firstRegion);

            String url = Helper.API_BASE_URL + "countries/" + countryID + "/regions";

            // Sending a GET request to: http://[yoursite]/api/countries/[ID of country (int)]/regions
            JSONArray jsonAccount = APIHelper.MakeHttpRequest("GET", url, null);
            for (int i = 0; i < jsonAccount.length(); i++) {
                // get JSONObject from JSONArray
                JSONObject obj = jsonAccount.getJSONObject(i);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (GetRegions): Error 400", "Some required fields were missing.");
                    // Unlike GetCountries, errors return the list so far. A country with no
                    // regions (Error 204) therefore yields just the prompt entry.
                    return regions;
                } else if (obj.has("Error 204") && obj.get("Error 204") != null)  {
                    Log.i(LOG_TAG + " (GetRegions): Error 204", "No data has been found.");
                    return regions;
                } else if (obj.has("Error 500") && obj.get("Error 500") != null) {
                    Log.i(LOG_TAG + " (GetRegions): Error 500", "Internal Server Error.");
                    return regions;
                }

                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat(Helper.DATE_FORMAT);
                Gson gson = builder.create();

                // get Region object from JSON Array
                Region region = gson.fromJson(obj.toString(), Region.class);

                regions.add(region);
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "GetRegions Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return regions;
    }

    /**
     * Lists the user's devices for one product. A 400, 204 or 500 returns the devices gathered so
     * far, usually an empty list. A 401 logs in again and calls itself with Helper.TOKEN; when no
     * user is stored the current list is returned. Each other object is parsed as a Device and
     * appended in server order.
     */
    public static ArrayList<Device> GetDevices(int userID, String token ,int productID, Context context, Activity activity) {

        ArrayList<Device> devices = null;

        try {

            devices = new ArrayList<>();
            // For example, user 7, token abc and product 2 give
            // "users/7/devices?Token=abc&ProductID=2" after the base URL.
            String url = Helper.API_BASE_URL + "users/" + userID + "/devices?Token=" + token + "&ProductID=" + productID;

            JSONArray jsonAccount = APIHelper.MakeHttpRequest("GET", url, null);
            for (int i = 0; i < jsonAccount.length(); i++) {
                // get JSONObject from JSONArray
                JSONObject obj = jsonAccount.getJSONObject(i);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (GetDevicesSerialNumber): Error 400", "Some required fields were missing.");
                    return devices;
                } else if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                    Log.e(LOG_TAG + " (GetDevicesSerialNumber): Error 401", "Unauthorised Request");

                    // Attempt to re-authorise
                    User storedUser = User.GetUser(context);
                    if (storedUser != null) {

                        Log.i(LOG_TAG, "Attempting to re-authorise");
                        Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                        if (authorisation != null) {
                            // The retry keeps userID and productID and swaps in Helper.TOKEN,
                            // which LogIn has just set.
                            return GetDevices(userID, Helper.TOKEN, productID, context, activity);
                        } else {
                            Helper.SendUnauthorisedToLogin(context, activity);
                            // This is the only path that returns null. Every other outcome,
                            // including an exception, returns a list.
                            return null;
                        }
                    }
                    return devices;


                } else if (obj.has("Error 204") && obj.get("Error 204") != null)  {
                    Log.i(LOG_TAG + " (GetDevicesSerialNumber): Error 204", "No data has been found.");
                    return devices;
                } else if (obj.has("Error 500") && obj.get("Error 500") != null) {
                    Log.i(LOG_TAG + " (GetDevicesSerialNumber): Error 500", "Internal Server Error.");
                    return devices;
                }

                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat(Helper.DATE_FORMAT);
                Gson gson = builder.create();

                // get device object from JSON Array
                Device device = gson.fromJson(obj.toString(), Device.class);
                devices.add(device);
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "GetDevicesSerialNumber Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return devices;
    }

    /**
     * Lists the settings of one product, with the token in the query string. A 400 or 204 returns
     * the list gathered so far, and a 401 re-logs in and retries. Null comes back only when that
     * re-login fails. Each other object is parsed as ProductSettings and appended in server order.
     */
    public static ArrayList<ProductSettings> GetProductSettings(int productID, String token, Context context, Activity activity) {

        ArrayList<ProductSettings> productSettings = null;

        try {

            productSettings = new ArrayList<>();
            // For example, product 3 and token abc give "products/3/settings?Token=abc" after the
            // base URL.
            String url = Helper.API_BASE_URL + "products/" + productID + "/settings" + "?Token=" + token;

            JSONArray jsonAccount = APIHelper.MakeHttpRequest("GET", url, null);
            for (int i = 0; i < jsonAccount.length(); i++) {
                // get JSONObject from JSONArray
                JSONObject obj = jsonAccount.getJSONObject(i);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (GetProductSettings): Error 400", "Some required fields were missing.");
                    return productSettings;
                } else if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                    Log.e(LOG_TAG + " (GetProductSettings): Error 401", "Unauthorised Request");

                    // Attempt to re-authorise
                    User storedUser = User.GetUser(context);
                    if (storedUser != null) {

                        Log.i(LOG_TAG, "Attempting to re-authorise");
                        Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                        if (authorisation != null) {
                            // The retry passes the same productID with Helper.TOKEN. Its result,
                            // list or null, is returned unchanged.
                            return GetProductSettings(productID, Helper.TOKEN, context, activity);
                        } else {
                            Helper.SendUnauthorisedToLogin(context, activity);
                            return null;
                        }
                    }
                    return productSettings;

                } else if (obj.has("Error 204") && obj.get("Error 204") != null)  {
                    Log.i(LOG_TAG + " (GetProductSettings): Error 204", "No data has been found.");
                    return productSettings;
                }

                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat(Helper.DATE_FORMAT);
                Gson gson = builder.create();

                // get product settings object from JSON Array
                ProductSettings productSetting = gson.fromJson(obj.toString(), ProductSettings.class);
                productSettings.add(productSetting);
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "GetProductSettings Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return productSettings;
    }

    /**
     * Posts a support request for one device and returns the server's response parsed as
     * TechnicalSupport. A 400 is logged and ends at the final return with null. A 401 re-logs in
     * and resends; a 500 or 503 returns null.
     */
    public static TechnicalSupport InsertTechnicalSupport(int deviceID, String token, String deviceModel, String platform, String platformVersion, String appVersion, String problem, int userID, Context context, Activity activity) {

        TechnicalSupport returnTechnicalSupportResult = null;

        try {

            // The device ID is the only identifier in the path. The token, device model, platform,
            // versions, problem text and user ID all go in the body.
            String url = Helper.API_BASE_URL + "devices/" + deviceID + "/technicalsupport";
            String requestType = "POST";
            // JSON for parsing
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Helper.DATE_FORMAT);
            Gson gson = builder.create();

            String json = gson.toJson(new TechnicalSupport(token, deviceModel, platform, platformVersion, appVersion, problem, userID));

            JSONArray jsonAccount = APIHelper.MakeHttpRequest(requestType, url, json);
            if (jsonAccount != null && jsonAccount.length() == 1) {
                JSONObject obj = jsonAccount.getJSONObject(0);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (InsertTechnicalSupport): Error 400", "Some required fields were missing.");
                } else {
                    // This check sits in the else branch of the 400 test, so a response already
                    // classed as 400 never triggers re-authorisation.
                    if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                        Log.e(LOG_TAG + " (InsertTechnicalSupport): Error 401", "Unauthorised Request");

                        // Attempt to re-authorise
                        User storedUser = User.GetUser(context);
                        if (storedUser != null) {

                            Log.i(LOG_TAG, "Attempting to re-authorise");
                            Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                            if (authorisation != null) {
                                // Every original argument is resent unchanged except the token,
                                // which is rebuilt into the body from Helper.TOKEN.
                                return InsertTechnicalSupport(deviceID, Helper.TOKEN, deviceModel, platform, platformVersion, appVersion, problem, userID ,context, activity);
                            } else {
                                Helper.SendUnauthorisedToLogin(context, activity);
                                return null;
                            }
                        }
                        return null;

                    }  else if (obj.has("Error 500") && obj.get("Error 500") != null) {
                        Log.i(LOG_TAG + " (InsertTechnicalSupport): Error 500", "Internal Server Error.");
                        return null;
                    } else if (obj.has("Error 503") && obj.get("Error 503") != null) {
                        Log.i(LOG_TAG + " (InsertTechnicalSupport): Error 503", "Internal Server Error.");
                        return null;
                    }

                    // get TechnicalSupport object from JSON Object
                    returnTechnicalSupportResult = gson.fromJson(obj.toString(), TechnicalSupport.class);
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "InsertTechnicalSupport Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return returnTechnicalSupportResult;
    }

    /**
     * PUTs the whole User to users/{userID} and returns the server's response parsed as a User.
     * The token has to travel inside the User, so on a 401 Helper.TOKEN is written into it before
     * the retry. A 400 leaves the result null, and a 503 or a failed re-login returns null.
     */
    public static User UpdateUserDetails(int userID, User user, Context context, Activity activity) {

        User returnInsertUserResult = null;

        try {

            String url = Helper.API_BASE_URL + "users/" + userID;
            String requestType = "PUT";
            // JSON for parsing
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Helper.DATE_FORMAT);
            Gson gson = builder.create();

            String json = gson.toJson(user);

            JSONArray jsonAccount = APIHelper.MakeHttpRequest(requestType, url, json);
            if (jsonAccount != null && jsonAccount.length() == 1) {
                JSONObject obj = jsonAccount.getJSONObject(0);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (UpdateUser): Error 400", "Some required fields were missing.");
                } else {
                    if (obj.has("Error 401") && obj.get("Error 401") != null) {
                        Log.e(LOG_TAG + " (UpdateUser): Error 401", "Unauthorised Request");

                        // Attempt to re-authorise
                        User storedUser = User.GetUser(context);
                        if (storedUser != null) {

                            Log.i(LOG_TAG, "Attempting to re-authorise");
                            Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                            if (authorisation != null) {
                                // This changes the caller's User object, so after a retry the
                                // caller also holds the refreshed token.
                                user.setToken(Helper.TOKEN);
                                return UpdateUserDetails(userID, user, context, activity);
                            } else {
                                Helper.SendUnauthorisedToLogin(context, activity);
                                return null;
                            }
                        }
                        return null;

                    }
                    else if (obj.has("Error 503") && obj.get("Error 503") != null) {
                        Log.i(LOG_TAG + " (UpdateUser): Error 503", "Internal Server Error.");
                        return null;
                    }

                    // get User object from JSON Object
                    returnInsertUserResult = gson.fromJson(obj.toString(), User.class);
                }


            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "UpdateUser Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return returnInsertUserResult;
    }

    /**
     * Records acceptance of the terms for one user and returns the server's Updated boolean, which
     * defaults to false. A 400, a 503, a failed re-login or an exception gives false. A 401 with a
     * stored user retries with Helper.TOKEN.
     */
    public static boolean UpdateTermsAndConditions(Context context, int userID, String token, Activity activity) {

        boolean termsAndConditionsUpdated = false;

        try {

            String url = Helper.API_BASE_URL + "users/" + userID + "/terms&conditions";
            String requestType = "PUT";

            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Helper.DATE_FORMAT);
            Gson gson = builder.create();

            // The body is only the token wrapped in a Token object. The user is identified by the
            // path alone.
            String json = gson.toJson(new Token(token));

            JSONArray jsonResponse = APIHelper.MakeHttpRequest(requestType, url, json);
            if (jsonResponse != null && jsonResponse.length() == 1) {
                JSONObject obj = jsonResponse.getJSONObject(0);

                if (obj.has("Error 400") && obj.get("Error 400") != null) {
                    Log.i(LOG_TAG + " (UpdateTermsAndConditions): Error 400", "Some required fields were missing.");
                } else {
                    if (obj.has("Error 401") && obj.get("Error 401") != null) {
                        Log.e(LOG_TAG + " (UpdateTermsAndConditions): Error 401", "Unauthorised Request");

                        // Attempt to re-authorise
                        User storedUser = User.GetUser(context);
                        // When no user is stored, this branch is skipped and control reaches the
                        // Updated check below. The result is then false unless that same object
                        // also carries Updated.
                        if (storedUser != null) {

                            Log.i(LOG_TAG, "Attempting to re-authorise");
                            Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                            if (authorisation != null) {
                                return UpdateTermsAndConditions(context, userID, Helper.TOKEN, activity);
                            } else {
                                Helper.SendUnauthorisedToLogin(context, activity);
                                return false;
                            }
                        }

                    } else if (obj.has("Error 503") && obj.get("Error 503") != null) {
                            Log.i(LOG_TAG + " (UpdateTermsAndConditions): Error 503", "Internal Server Error.");
                            return false;
                    }

                    // The key is tested with isNull as well as has, so a JSON null keeps the
                    // default false instead of making getBoolean throw.
                    if (obj.has("Updated") && !obj.isNull("Updated")) {
                        termsAndConditionsUpdated = obj.getBoolean("Updated");
                    }
                }

            }


        } catch (Exception ex) {
            Log.e(LOG_TAG, "UpdateTermsAndConditions Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return termsAndConditionsUpdated;
    }

    /**
     * Sends the given Session as a PUT to sessions/{sessionID} and returns the server's Updated
     * flag. A 400, a 503, a failed re-login or an exception gives false. A 401 with a stored user
     * retries with the refreshed token.
     */
    public static boolean UpdateSession(Session session, String token, Context context, Activity activity) {

        boolean sessionUpdated = false;

        try {

            // The caller's Session is changed here, even if the request later fails. The token is
            // set first because it is sent only inside the serialised session.
            session.setToken(token);

            String url = Helper.API_BASE_URL + "sessions/" + session.getSessionID();
            String requestType = "PUT";
            // JSON for parsing
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Helper.DATE_FORMAT);
            Gson gson = builder.create();

            String json = gson.toJson(session);

            JSONArray jsonAccount = APIHelper.MakeHttpRequest(requestType, url, json);
            if (jsonAccount != null && jsonAccount.length() == 1) {
                JSONObject obj = jsonAccount.getJSONObject(0);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (UpdateSession): Error 400", "Some required fields were missing.");
                } else {
                    if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                        Log.e(LOG_TAG + " (UpdateSession): Error 401", "Unauthorised Request");

                        // Attempt to re-authorise
                        User storedUser = User.GetUser(context);
                        if (storedUser != null) {

                            Log.i(LOG_TAG, "Attempting to re-authorise");
                            Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                            if (authorisation != null) {
                                session.setToken(Helper.TOKEN);
                                return UpdateSession(session, Helper.TOKEN, context, activity);
                            } else {
                                Helper.SendUnauthorisedToLogin(context, activity);
                                return false;
                            }
                        }


                    } else if (obj.has("Error 503") && obj.get("Error 503") != null) {
                        Log.i(LOG_TAG + " (UpdateSession): Error 503", "Internal Server Error.");
                        return false;
                    }

                    // Only the server's Updated value decides the result. A response without that
                    // key, including a 401 object when no user is stored, keeps false.
                    if (obj.has("Updated") && !obj.isNull("Updated")) {
                        sessionUpdated = obj.getBoolean("Updated");
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "UpdateSession Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return sessionUpdated;
    }

    /**
     * Creates a session for a user and returns the server's SessionID. It returns -1 when no ID
     * comes back, on a 400 or 503, on a failed re-login, or on an exception. A 401 with a stored
     * user retries with Helper.TOKEN and the same date and device.
     */
    public static int InsertSession(Context context, int userID, String token, Date DateCreated, int deviceID, Activity activity) {

        int sessionID = -1;

        try {

            String url = Helper.API_BASE_URL + "users/" + userID + "/sessions";
            String requestType = "POST";
            // JSON for parsing
            GsonBuilder builder = new GsonBuilder();
            // This uses Helper.DATE_TIME_FORMAT rather than the Helper.DATE_FORMAT used by most
            // calls here, so DateCreated is written in that format.
            builder.setDateFormat(Helper.DATE_TIME_FORMAT);
            Gson gson = builder.create();



            // Only the token, the creation date and the device ID go into this Session. The user
            // is identified through the path.
            String json = gson.toJson(new com.selsadex.mentemobile.datalayer.entities.Session(token, DateCreated, deviceID));

            // Sending a POST request to: http://[yoursite]/api/users/[ID of user (int)]/sessions
            JSONArray jsonAccount = APIHelper.MakeHttpRequest(requestType, url, json);
            if (jsonAccount != null && jsonAccount.length() == 1) {
                JSONObject obj = jsonAccount.getJSONObject(0);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (InsertSession): Error 400", "Some required fields were missing.");
                } else {
                    if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                        Log.e(LOG_TAG + " (InsertSession): Error 401", "Unauthorised Request");

                        // Attempt to re-authorise
                        User storedUser = User.GetUser(context);
                        if (storedUser != null) {

                            Log.i(LOG_TAG, "Attempting to re-authorise");
                            Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                            if (authorisation != null) {
                                return InsertSession(context, userID, Helper.TOKEN, DateCreated, deviceID, activity);
                            } else {
                                Helper.SendUnauthorisedToLogin(context, activity);
                                return sessionID;
                            }
                        }


                    } else if (obj.has("Error 503") && obj.get("Error 503") != null) {
                        Log.i(LOG_TAG + " (InsertSession): Error 503", "Internal Server Error.");
                        return sessionID;
                    }

                    // For example, a response of {"SessionID": 15} returns 15. A missing or
                    // JSON-null key keeps -1, the failure value for callers.
                    if (obj.has("SessionID") && !obj.isNull("SessionID")) {
                        sessionID = obj.getInt("SessionID");
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "InsertSession Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return sessionID;
    }

    /**
     * Posts a fully populated Session to the sessions-updated endpoint of the session's own user
     * and returns the SessionID, or -1 on failure. It shares InsertSession's error handling and
     * log labels, so its log lines read InsertSession. Dates are written with
     * Helper.DATE_TIME_FORMAT.
     */
    public static int InsertMente2Session(Context context, String token, Session session, Activity activity) {

        int sessionID = -1;

        try {

            // The user ID for the path comes from the session, so it must be set before this call.
            String url = Helper.API_BASE_URL + "users/" + session.getUserID() + "/sessions-updated";
            String requestType = "POST";

            // Overwrites the token on the caller's Session, which is then serialised whole as the
            // request body.
            session.setToken(token);

            // JSON for parsing
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Helper.DATE_TIME_FORMAT);
            Gson gson = builder.create();

            String json = gson.toJson(session);

            // Sending a POST request to: http://[yoursite]/api/users/[ID of user (int)]/sessions-updated
            JSONArray jsonAccount = APIHelper.MakeHttpRequest(requestType, url, json);
            if (jsonAccount != null && jsonAccount.length() == 1) {
                JSONObject obj = jsonAccount.getJSONObject(0);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (InsertSession): Error 400", "Some required fields were missing.");
                } else {
                    if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                        Log.e(LOG_TAG + " (InsertSession): Error 401", "Unauthorised Request");

                        // Attempt to re-authorise
                        User storedUser = User.GetUser(context);
                        if (storedUser != null) {

                            Log.i(LOG_TAG, "Attempting to re-authorise");
                            Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                            if (authorisation != null) {
                                // The retry reuses the same Session. Its token is replaced with
                                // Helper.TOKEN when the call starts again.
                                return InsertMente2Session(context, Helper.TOKEN, session, activity);
                            } else {
                                Helper.SendUnauthorisedToLogin(context, activity);
                                return sessionID;
                            }
                        }


                    } else if (obj.has("Error 503") && obj.get("Error 503") != null) {
                        Log.i(LOG_TAG + " (InsertSession): Error 503", "Internal Server Error.");
                        return sessionID;
                    }

                    if (obj.has("SessionID") && !obj.isNull("SessionID")) {
                        sessionID = obj.getInt("SessionID");
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "InsertSession Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return sessionID;
    }

    /**
     * Attaches a note and a duration to a session and returns the server's SessionNoteID. It
     * returns -1 on a 400 or 503, on a failed re-login, when the key is missing or null, or on an
     * exception.
     */
    public static int InsertSessionNote(Context context, String token, int sessionID, String sessionNote, long duration, Activity activity) {

        int sessionNoteID = -1;

        try {

            String url = Helper.API_BASE_URL + "sessions/" + sessionID + "/notes";
            String requestType = "POST";
            // JSON for parsing
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Helper.DATE_FORMAT);
            Gson gson = builder.create();

            // The Note body holds the text, the duration and the token. The session is identified
            // only by the path.
            String json = gson.toJson(new Note(sessionNote, duration, token));

            // Sending a POST request to: http://[yoursite]/api/sessions/[ID of session (int)]/notes
            JSONArray jsonAccount = APIHelper.MakeHttpRequest(requestType, url, json);
            if (jsonAccount != null && jsonAccount.length() == 1) {
                JSONObject obj = jsonAccount.getJSONObject(0);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (InsertSessionNote): Error 400", "Some required fields were missing.");
                } else {
                    if (obj.has("Error 401") && obj.get("Error 401") != null) {
                        Log.e(LOG_TAG + " (InsertSessionNote): Error 401", "Unauthorised Request");

                        // Attempt to re-authorise
                        User storedUser = User.GetUser(context);
                        if (storedUser != null) {

                            Log.i(LOG_TAG, "Attempting to re-authorise");
                            Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                            if (authorisation != null) {
                                return InsertSessionNote(context, Helper.TOKEN, sessionID, sessionNote, duration, activity);
                            } else {
                                Helper.SendUnauthorisedToLogin(context, activity);
                                return sessionNoteID;
                            }
                        }

                    } else if (obj.has("Error 503") && obj.get("Error 503") != null) {
                        Log.i(LOG_TAG + " (InsertSessionNote): Error 503", "Internal Server Error.");
                        return sessionNoteID;
                    }

                    // For example, {"SessionNoteID": 9} returns 9.
                    if (obj.has("SessionNoteID") && !obj.isNull("SessionNoteID")) {
                        sessionNoteID = obj.getInt("SessionNoteID");
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "InsertSessionNote Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return sessionNoteID;
    }

    /**
     * Fetches all of a user's sessions, parsed with Helper.DATE_FORMAT and kept in server order.
     * Every exit returns the list created at the start, so callers always get a list, possibly
     * empty, even after a failed re-login. A 401 with a stored user retries with Helper.TOKEN.
     */
    public static ArrayList<com.selsadex.mentemobile.datalayer.entities.Session> GetSessions(int userID, String token, Context context, Activity activity) {
        ArrayList<com.selsadex.mentemobile.datalayer.entities.Session> sessions = null;
        try {

            sessions = new ArrayList<>();

            String url = Helper.API_BASE_URL + "users/" + userID + "/sessions" + "?Token=" + token;
            String requestType = "GET";

            JSONArray jsonSessions = APIHelper.MakeHttpRequest(requestType, url, null);

            // A null response throws at length(), and the catch then returns the empty list
            // created above.
            for (int i = 0; i < jsonSessions.length(); i++) {
                // get JSONObject from JSONArray
                JSONObject obj = jsonSessions.getJSONObject(i);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (GetSessions): Error 400", "Some required fields were missing.");
                    return sessions;
                } else if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                    Log.e(LOG_TAG + " (GetSessions): Error 401", "Unauthorised Request");

                    // Attempt to re-authorise
                    User storedUser = User.GetUser(context);
                    if (storedUser != null) {

                        Log.i(LOG_TAG, "Attempting to re-authorise");
                        Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                        if (authorisation != null) {
                            return GetSessions(userID, Helper.TOKEN, context, activity);
                        } else {
                            Helper.SendUnauthorisedToLogin(context, activity);
                            // Unlike most re-authorising methods here, a failed re-login returns
                            // the list, still empty at this point, instead of null.
                            return sessions;
                        }
                    }
                    return sessions;


                } else if (obj.has("Error 204") && obj.get("Error 204") != null)  {
                    Log.i(LOG_TAG + " (GetSessions): Error 204", "No data has been found.");
                    return sessions;
                }

                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat(Helper.DATE_FORMAT);
                Gson gson = builder.create();

                com.selsadex.mentemobile.datalayer.entities.Session userSession = gson.fromJson(obj.toString(), com.selsadex.mentemobile.datalayer.entities.Session.class);
                sessions.add(userSession);
            }



        } catch (Exception ex) {
            Log.e(LOG_TAG, "GetSessions Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return sessions;
    }

    /**
     * Requests SFTP credentials with the token and a fixed ProductID in the query string and
     * parses the single response object as SFTPCredentials. A 400 leaves null, as does a 503 or a
     * 401 that cannot be recovered. A 401 with a stored user whose login succeeds retries with
     * Helper.TOKEN.
     */
    public static SFTPCredentials GetSFTPCredentials(Context context, String token, Activity activity) {

        SFTPCredentials sftpCredentials = null;

        try {


            // Sending a GET request to: http://[yoursite]/api/sftpcredentials?Token=[Token]&ProductID=1
            String url = Helper.API_BASE_URL + "sftpcredentials" + "?Token=" + token + "&ProductID=1";
            String requestType = "GET";

            JSONArray jsonResponse = APIHelper.MakeHttpRequest(requestType, url, null);
            // Exactly one object is expected. An empty or longer array leaves the result null.
            if (jsonResponse != null && jsonResponse.length() == 1) {
                JSONObject obj = jsonResponse.getJSONObject(0);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (SFTPCredentials): Error 400", "Some required fields were missing.");
                } else {
                    if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                        Log.e(LOG_TAG + " (SFTPCredentials): Error 401", "Unauthorised Request");

                        // Attempt to re-authorise
                        User storedUser = User.GetUser(context);
                        if (storedUser != null) {

                            Log.i(LOG_TAG, "Attempting to re-authorise");
                            Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                            if (authorisation != null) {
                                // The recursive call's result, credentials or null, is returned
                                // unchanged.
                                return GetSFTPCredentials(context, Helper.TOKEN, activity);
                            } else {
                                Helper.SendUnauthorisedToLogin(context, activity);
                                return sftpCredentials;
                            }
                        }
                        return sftpCredentials;
                    } else if (obj.has("Error 503") && obj.get("Error 503") != null) {
                        Log.i(LOG_TAG + " (SFTPCredentials): Error 503", "Service is currently unavailable.");
                        return sftpCredentials;
                    }

                    GsonBuilder builder = new GsonBuilder();
                    builder.setDateFormat(Helper.DATE_FORMAT);
                    Gson gson = builder.create();

                    // Reached only when the object carries none of the 400, 401 or 503 keys.
                    sftpCredentials = gson.fromJson(obj.toString(), SFTPCredentials.class);
                }

            }


        } catch (Exception ex) {
            Log.e(LOG_TAG, "SFTPCredentials Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return sftpCredentials;
    }

    /**
     * Registers a raw EEG file name against a session and reports success only as a boolean
     * derived from the returned RawEEGID. For example, RawEEGID 57 gives true, while a missing or
     * null key leaves -1 and gives false. A 400 returns false at once, and a failed re-login
     * returns false. On a 401 with no stored user, control falls through to the RawEEGID check.
     */
    public static boolean InsertRawEEG(Context context, int sessionID, String token, String fileName, Activity activity) {
        int rawEEGID = -1;

        try {

            String url = Helper.API_BASE_URL + "sessions/" + sessionID + "/raweeg";
            String requestType = "POST";
            // JSON for parsing
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Helper.DATE_FORMAT);
            Gson gson = builder.create();

            // The body holds the token and the file name. The session is identified only by the
            // path.
            String json = gson.toJson(new RawEEG(token, fileName));

            // Sending a POST request to: http://[yoursite]/api/sessions/[ID of session (int)]/raweeg
            JSONArray jsonSessions = APIHelper.MakeHttpRequest(requestType, url, json);
            if (jsonSessions != null && jsonSessions.length() == 1) {
                JSONObject obj = jsonSessions.getJSONObject(0);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (SFTPCredentials): Error 400", "Some required fields were missing.");
                    return false;
                } else if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                    Log.e(LOG_TAG + " (SFTPCredentials): Error 401", "Unauthorised Request");

                    // Attempt to re-authorise
                    User storedUser = User.GetUser(context);
                    if (storedUser != null) {

                        Log.i(LOG_TAG, "Attempting to re-authorise");
                        Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                        if (authorisation != null) {
                            return InsertRawEEG(context, sessionID, Helper.TOKEN, fileName, activity);
                        } else {
                            Helper.SendUnauthorisedToLogin(context, activity);
                            return false;
                        }
                    }
                }

                // Reads the ID with has and isNull, so a JSON null leaves -1 instead of making
                // getInt throw.
                if (obj.has("RawEEGID") && !obj.isNull("RawEEGID")) {
                    rawEEGID = obj.getInt("RawEEGID");
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "InsertRawEEG Error" +ex.getMessage());
            ex.printStackTrace();
        }

        // The ID itself is discarded. Only whether one was received leaves this method.
        return (rawEEGID != -1);
    }

    /**
     * PUTs the token to the invalidate endpoint and returns the server's InvalidateToken boolean,
     * false by default. There is no 401 handling here. A 400 or 503 returns false, and so does an
     * object without the key.
     */
    public static boolean InvalidateToken(String token) {

        boolean tokenValidatedResult = false;

        try {

            String url = Helper.API_BASE_URL + "invalidate";
            String requestType = "PUT";
            // JSON for parsing
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Helper.DATE_FORMAT);
            Gson gson = builder.create();

            String json = gson.toJson(new Token(token));

            JSONArray jsonAccount = APIHelper.MakeHttpRequest(requestType, url, json);
            if (jsonAccount != null && jsonAccount.length() == 1) {
                JSONObject obj = jsonAccount.getJSONObject(0);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (InvalidateToken): Error 400", "Some required fields were missing.");
                    return tokenValidatedResult;
                }  else if (obj.has("Error 503") && obj.get("Error 503") != null) {
                    Log.i(LOG_TAG + " (InvalidateToken): Error 503", "Service is currently unavailable.");
                    return tokenValidatedResult;
                }

                // The server's value becomes the result directly, so a false from the server and a
                // missing key look the same to the caller.
                if (obj.has("InvalidateToken") && !obj.isNull("InvalidateToken")) {
                    tokenValidatedResult = obj.getBoolean("InvalidateToken");
                }

            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "InvalidateToken Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return tokenValidatedResult;
    }


    /**
     * Asks the email verification service at Helper.EMAIL_VERIFICATION_URL about an address and
     * returns true only when the response's status field reads valid. Any other status, a missing
     * status, a response that is not exactly one object, or an exception gives false.
     */
    public static boolean VerifyEmail(String email) {

        boolean emailVerified = false;

        try {

            // Sending a GET request to https://bpi.briteverify.com/emails.json?address=[EMAIL]&apikey=[APIKEY]
            String url = Helper.EMAIL_VERIFICATION_URL + "address=" + email + "&apikey=YOUR_BRITEVERIFY_API_KEY";
            String requestType = "GET";

            JSONArray jsonResponse = APIHelper.MakeHttpRequest(requestType, url, null);
            if (jsonResponse != null && jsonResponse.length() == 1) {
                JSONObject obj = jsonResponse.getJSONObject(0);

                // A missing or JSON-null status leaves the result false.
                if (obj.has("status") && !obj.isNull("status")) {
                    String result = obj.getString("status");

                    // Both sides are lower-cased, so the comparison ignores case. For example, a
                    // status of VALID or Valid yields true.
                    emailVerified = (result.toLowerCase().equals("valid".toLowerCase()));
                }


            }

        } catch (Exception ex) {

            Log.e(LOG_TAG, "InvalidateToken Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return emailVerified;
    }

    /**
     * Reports the token together with the platform, app version, platform version, device model
     * and language, and returns the PlatformLoggingID, or -1. LogIn calls it right after setting
     * Helper.TOKEN. On a 401 it calls LogIn, which itself calls this method again, and then
     * retries with Helper.TOKEN. A 400 is only logged and keeps -1.
     */
    public static int InsertPlatformLogging(String token, Activity activity, Context context) {

        int platformLoggingID = -1;

        try {
            // Sending a POST request to http://[yoursite]/api/tokens/platforms
            String url = Helper.API_BASE_URL + "tokens/platforms";
            String requestType = "POST";

            // PlatformLogger supplies the app version from the context and the other values from
            // static calls. They are passed to PlatformLogging in the order token, platform, app
            // version, platform version, device model, language.
            PlatformLogging platformLog = new PlatformLogging(token, PlatformLogger.GetPlatform(), PlatformLogger.GetAppVersion(context), PlatformLogger.GetPlatformVersion(),
                    PlatformLogger.GetDeviceModel(), PlatformLogger.GetLanguage());
            // JSON for parsing
            GsonBuilder builder = new GsonBuilder();
            builder.setDateFormat(Helper.DATE_FORMAT);
            Gson gson = builder.create();

            String json = gson.toJson(platformLog);

            JSONArray jsonSessions = APIHelper.MakeHttpRequest(requestType, url, json);
            if (jsonSessions != null && jsonSessions.length() == 1) {
                JSONObject obj = jsonSessions.getJSONObject(0);

                if (obj.has("Error 400") && obj.get("Error 400") != null)  {
                    Log.i(LOG_TAG + " (InsertPlatformLogging): Error 400", "Some required fields were missing.");
                } else {
                    if (obj.has("Error 401") && obj.get("Error 401") != null)  {
                        Log.e(LOG_TAG + " (InsertPlatformLogging): Error 401", "Unauthorised Request");

                        // Attempt to re-authorise
                        User storedUser = User.GetUser(context);
                        if (storedUser != null) {

                            Log.i(LOG_TAG, "Attempting to re-authorise");
                            Authorisation authorisation = LogIn(storedUser.getUsername(), storedUser.getPassword(), activity, context);

                            if (authorisation != null) {
                                // The retry's result is returned directly, so the ID comes from
                                // whichever attempt succeeds.
                                return InsertPlatformLogging(Helper.TOKEN, activity ,context);
                            } else {
                                Helper.SendUnauthorisedToLogin(context, activity);
                                return platformLoggingID;
                            }
                        }
                    }

                    // A 401 with no stored user also reaches this check and returns -1 unless that
                    // object carries PlatformLoggingID.
                    if (obj.has("PlatformLoggingID") && !obj.isNull("PlatformLoggingID")) {
                        platformLoggingID = obj.getInt("PlatformLoggingID");
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "InsertPlatformLogging Error" +ex.getMessage());
            ex.printStackTrace();
        }

        return platformLoggingID;
    }

}

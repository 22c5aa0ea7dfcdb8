/*
 * Sends one HTTP request and turns the reply into a JSONArray that is never null. On a 200 reply,
 * a body that is a JSON object becomes the single element, and a JSON array is returned as it is.
 * Replies of 204, 400, 401 and 503 each become a one-element array holding a fixed error object.
 * Any other status, any other body and any thrown exception give an empty array.
 */
package com.selsadex.mentemobile.businesslayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APIHelper {
    private static final String LOG_TAG = "APIHelper";

    public static JSONArray MakeHttpRequest(String requestType, String urlString, String objectToInsert) {
        JSONArray jsonArray = new JSONArray();
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The method name is upper-cased, but only a case-insensitive "GET" skips the body.
            // Every other method writes objectToInsert as the JSON body, and if it is null the
            // write throws and the result is the empty array.
            connection.setRequestMethod(requestType.toUpperCase());

            if (requestType.equalsIgnoreCase("GET")) {
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
            } else {
                connection.setRequestProperty("content-type", "application/json; charset=UTF-8");
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(objectToInsert);
                writer.close();
            }

            int responseCode;
            try {
                // If reading the status throws, it is read once more. A second failure drops to
                // the outer catch and returns the empty array.
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                responseCode = connection.getResponseCode();
            }

            String anErrorMsg;

            switch (responseCode) {

                case 200: //OK
                    BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output + "\n");
                    }
                    br.close();

                    String jsonString = sb.toString();
                    try {
                        // nextValue here only decides the type. An object is parsed again from the
                        // string, while an array is used directly. For a body of {"id":5} the
                        // result is [{"id":5}].
                        Object json = new JSONTokener(jsonString).nextValue();
                        JSONObject objDecoded;
                        if (json instanceof JSONObject) {  //If it's a JSON Object
                            objDecoded = new JSONObject(jsonString);
                            jsonArray.put(objDecoded);
                        } else if (json instanceof JSONArray) { //If it's a JSON Array
                            jsonArray = (JSONArray) json;
                        }
                    } catch (JSONException err) {
                        Log.e(LOG_TAG, "Message: " + err.getMessage());
                        err.printStackTrace();
                    }
                    break;
                case 204: //No Content
                    // Each error object uses the status as its key, so 204 gives [{"Error 204":
                    // "No content - No data found."}].
                    anErrorMsg = "{\"Error 204\": \"No content - No data found.\"}";
                    JSONObject obj = new JSONObject(anErrorMsg);
                    jsonArray.put(obj);
                    break;
                case 400: //Bad Request
                    anErrorMsg = "{\"Error 400\": \"Bad Request - The fields are all required.\"}";
                    obj = new JSONObject(anErrorMsg);
                    jsonArray.put(obj);
                    break;
                case 401: //Unauthorised
                    anErrorMsg = "{\"Error 401\": \"Unauthorised - Invalid token.\"}";
                    obj = new JSONObject(anErrorMsg);
                    jsonArray.put(obj);
                    break;
                case 503: //Service Unavailable
                    anErrorMsg = "{\"Error 503\": \"Service Unavailable - An error occurred when inserting record in database.\"}";
                    obj = new JSONObject(anErrorMsg);
                    jsonArray.put(obj);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
}

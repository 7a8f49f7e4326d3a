package com.bravotra.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpManager {

    /**
     * Returns the response text under "bravotraObject", plus "customEvents" when that header is
     * present, or null on any failure.
     */
    public static JSONObject getData(String adr, String userAgent)
    {
        StringBuilder sb = null;
        URL url = null;
        JSONObject jsonObject = null;
        String inputStr = null;
        HttpURLConnection conn = null;
        BufferedReader br = null;
        jsonObject = new JSONObject();
        try {
            url = new URL(adr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            // Reading the headers sends the request, so User-Agent must be set before this. The
            // status line has a null key; header names are case-insensitive in HTTP. The header's
            // text is the JSON array of event objects.
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                if(entry.getKey() != null && entry.getKey().equalsIgnoreCase("X-CustomEvent0"))
                    jsonObject.put("customEvents", new JSONArray(entry.getValue().get(0)));
            }
            sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // readLine drops line endings, and each line gets "\n" back. The stored body therefore
            // always ends with a newline.
            while ( (inputStr = br.readLine()) != null)
                sb.append(inputStr + "\n");

            jsonObject.put("bravotraObject", sb.toString());

        } catch (Exception ex) {
            Log.d("BravoTraNative", ex.getMessage());
            ex.printStackTrace();

            // The status code is only logged; it stays 0 if it cannot be read or no connection was
            // opened.
            int resp = 0;
            try {
                if (conn != null) resp = conn.getResponseCode();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            Log.d("getResponseCode", String.valueOf(resp));
            return null;
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // a failed close discards the result
                    return null;
                }
            }
        }

        return jsonObject;
    }
}

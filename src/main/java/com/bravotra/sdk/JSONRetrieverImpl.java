/*
 * Runs one HTTP request per call on a new background thread and returns the result through
 * Listener.onFinish. On failure onFinish gets an exception and null; on success it gets null and
 * the parsed JSONObject. retrieve sends a GET and parses the whole body, while post writes a JSON
 * body and parses the reply. Callbacks run on the worker thread, so callers that update views must
 * post to the main thread themselves.
 */
package com.bravotra.sdk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONRetrieverImpl implements JSONRetriever {
    @Override
    public void retrieve(final String url, final Listener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader=null;

                try{
                    URL address = new URL(url);
                    HttpURLConnection httpURLConnection = (HttpURLConnection)address.openConnection();
                    // getInputStream throws for HTTP error statuses, so those end up in the catch
                    // below as failures.
                    reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        // Line breaks are restored between lines, which the JSON parser ignores as
                        // whitespace.
                        sb.append(line + "\n");
                    }
                    listener.onFinish(null,new JSONObject(sb.toString()));
                }catch (Exception ex){
                    listener.onFinish(ex,null);
                }finally {
                    if(reader!=null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Reports throwables that escape run, wrapping non-Exception errors in an Exception.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
               listener.onFinish(new Exception(e),null);
            }
        });
        thread.start();
    }

    @Override
    public void post(final String url, final JSONObject data, final Listener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String res="";

                try{
                    URL murl = new URL(url);
                    HttpURLConnection httpURLConnection = (HttpURLConnection)murl.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);

                    OutputStream os = httpURLConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    // Sends the payload as UTF-8 JSON, pretty-printed with four-space indentation.
                    writer.write(data.toString(4));
                    writer.flush();
                    writer.close();
                    os.close();

                    // Only a 200 response body is read; any other status leaves res empty, and
                    // parsing an empty string then throws a JSONException that is reported below.
                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader in=new BufferedReader(
                                new InputStreamReader(
                                        httpURLConnection.getInputStream()));
                        String inputLine = null;
                        while ((inputLine = in.readLine()) != null) {
                            // Lines are joined without separators.
                            res+=inputLine;
                        }
                    }
                }catch (Exception ex){
                    listener.onFinish(ex,null);
                    return;
                }

                // Parsing is kept outside the request try, so network failures and parse failures
                // each reach onFinish once, through their own catch.
                try{
                    listener.onFinish(null,new JSONObject(res));
                }catch (JSONException ex){
                    listener.onFinish(ex,null);
                }
            }
        });
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                listener.onFinish(new Exception(e),null);
            }
        });
        thread.start();
    }
}

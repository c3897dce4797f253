/*
 * Runs one HTTPS GET on AsyncTask's thread pool, reads the body as UTF-8 text and parses it as a
 * JSONObject. onPostExecute then hands the result and error to the listener on the UI thread.
 * Cancelling clears the listener so nothing is delivered.
 */
package com.zenlerel.audio;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFetcher {
    /**
     * Replaced on each fetch and cleared when the task is cancelled.
     */
    private FetchListener listener;
    private FetchTask task;

    public void fetch(HashMap<String, String> params, String uri, FetchListener listener) {
        this.listener = listener;
        task = new FetchTask();
        // THREAD_POOL_EXECUTOR lets the request run alongside other AsyncTasks instead of queueing
        // behind them on the serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{uri, "GET"});
    }

    private class FetchTask extends AsyncTask<String, Void, Void> {

        JSONObject result;
        AudioException error;

        /**
         * Runs on the UI thread via onPostExecute; a null listener means the request was cancelled
         * and the result is dropped.
         */
        protected void deliver(Void v) {
            if(JsonFetcher.this.listener != null){
                JsonFetcher.this.listener.onResult(result, error);
            }
            super.onPostExecute(v);
        }

        protected Void request(String... args) {
            try {
                URL url = new URL(args[0]);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("ACCEPT", "application/json");
                connection.setRequestMethod(args[1]);
                connection.connect();

                int responseCode = connection.getResponseCode();
                String responseMessage = connection.getResponseMessage();
                // Codes 200 to 300 count as success; a 204 skips the body and leaves both result
                // and error null. Any other code becomes an error carrying the status message and
                // code.
                if (responseCode >= 200 && responseCode <= 300) {
                    if (responseCode != 204) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        StringBuilder builder = new StringBuilder();
                        String line;
                        // readLine drops the line breaks, which JSON treats as whitespace, so
                        // parsing is unaffected.
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        String data = builder.toString();
                        try {
                            result = new JSONObject(data);
                        }  catch (JSONException ex){
                            // A body that isn't a JSON object is reported with code -1001.
                            error = new AudioException(ex.getMessage(), -1001);
                        }
                    }
                } else {
                    error = new AudioException(responseMessage, responseCode);
                }

            } catch (IOException ex){
                ex.printStackTrace();
                String errorMessage;
                result = null;
                // A timeout gets a fixed message asking the user to check the connection; other
                // I/O failures keep the exception's own message. Both use code -1001.
                if(ex.getMessage() != null && ex.getMessage().contains("timed out")){
                    errorMessage = "Connection timed out. Please check your internet connection.";
                    error = new AudioException(errorMessage,-1001);
                } else {
                    error = new AudioException(ex.getMessage(),-1001);
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void v) {
            deliver(v);
        }

        @Override
        protected void onCancelled() {
            JsonFetcher.this.listener = null;
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(String... params) {
            return request(params);
        }
    }

    public interface FetchListener {
        void onResult(JSONObject result, AudioException error);
    }
}

/*
 * Runs HTTP GET and POST requests on AsyncTask threads and passes the JSON result to an
 * ApiResponseHandler on the main thread. get and post each build a one-shot task, attach the
 * handler and RequestParams, and execute it with the URL. In the background the body is read only
 * on HTTP 200; otherwise, or on an I/O error, null is returned. onPostExecute parses a body
 * starting with "{" as an object and one starting with "[" as an array. Anything else, including
 * parse errors, goes to onFailure.
 */
package com.ralvotro.cozycozy.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpURLConnectionClient {

    /**
     * Both timeouts are in milliseconds, so 30 seconds each.
     */
    public static final int READ_TIMEOUT = 30000;
    public static final int CONNECTION_TIMEOUT = 30000;

    /**
     * params must not be null, because the task calls toString on it in the background.
     */
    public void get(String url, RequestParams params, final ApiResponseHandler handler) {
        GetTask task = new GetTask();
        task.setApiResponseHandler(handler);
        task.setRequestParams(params);
        task.execute(url);
    }

    public void post(String url, RequestParams params, final ApiResponseHandler handler) {
        PostTask task = new PostTask();
        task.setApiResponseHandler(handler);
        task.setRequestParams(params);
        task.execute(url);
    }

    public static class GetTask extends AsyncTask<String, Void, String> {
        private ApiResponseHandler mHandler;
        private RequestParams mParams;

        public void setApiResponseHandler(ApiResponseHandler handler) {
            mHandler = handler;
        }

        public void setRequestParams(RequestParams params) {
            mParams = params;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = null;
            String response = null;

            try {
                url = params[0];
                String query = mParams.toString();
                if (query.length() > 0) {
                    url += "?" + query;
                }

                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(CONNECTION_TIMEOUT);
                con.setReadTimeout(READ_TIMEOUT);
                con.setRequestMethod("GET");
                con.connect();

                // Any status other than 200 skips the body, so response stays null and the handler
                // gets onFailure.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    InputStream in = con.getInputStream();
                    InputStreamReader isr = new InputStreamReader(in, "UTF-8");
                    BufferedReader br = new BufferedReader(isr);
                    String line;
                    // readLine drops line breaks, so the body lines are joined without separators.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    isr.close();
                    in.close();
                    response = sb.toString();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Null here means no body was returned, because of a non-200 status or a caught
            // exception.
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            JSONObject jsonObject = null;
            JSONArray jsonArray = null;

            if (response != null) {
                try {
                    // Only the first character is checked, so a body with leading whitespace
                    // matches neither case and fails.
                    if (response.startsWith("{")) {
                        jsonObject = new JSONObject(response);
                    } else if (response.startsWith("[")) {
                        jsonArray = new JSONArray(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // With no handler the parsed result is discarded.
            if (mHandler != null) {
                if (jsonObject != null) {
                    mHandler.onSuccess(jsonObject);
                } else if (jsonArray != null) {
                    mHandler.onSuccess(jsonArray);
                } else {
                    mHandler.onFailure();
                }
            }
        }
    }

    /**
     * Sends the RequestParams string as a UTF-8 request body instead of a query string.
     */
    public static class PostTask extends AsyncTask<String, Void, String> {
        private ApiResponseHandler mHandler;
        private RequestParams mParams;

        public void setApiResponseHandler(ApiResponseHandler handler) {
            mHandler = handler;
        }

        public void setRequestParams(RequestParams params) {
            mParams = params;
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;

            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(params[0]).openConnection();
                // Enabling output makes HttpURLConnection send the request as POST once the output
                // stream is requested.
                con.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size, so the body is streamed
                // without a Content-Length.
                con.setChunkedStreamingMode(0);
                con.connect();

                // A failed write is caught here, so the response code is still read; the finally
                // block closes the stream either way.
                OutputStream out = null;
                try {
                    out = con.getOutputStream();
                    out.write(mParams.toString().getBytes("UTF-8"));
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }

                // Reading the status completes the request after the body has been sent.
                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    InputStream in = con.getInputStream();
                    InputStreamReader isr = new InputStreamReader(in, "UTF-8");
                    BufferedReader br = new BufferedReader(isr);
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    isr.close();
                    in.close();
                    response = sb.toString();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is released on both success and error.
                if (con != null) {
                    con.disconnect();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // Uses the same parsing and dispatch rules as GetTask.onPostExecute.
            JSONObject jsonObject = null;
            JSONArray jsonArray = null;

            if (response != null) {
                try {
                    if (response.startsWith("{")) {
                        jsonObject = new JSONObject(response);
                    } else if (response.startsWith("[")) {
                        jsonArray = new JSONArray(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (mHandler != null) {
                if (jsonObject != null) {
                    mHandler.onSuccess(jsonObject);
                } else if (jsonArray != null) {
                    mHandler.onSuccess(jsonArray);
                } else {
                    mHandler.onFailure();
                }
            }
        }
    }
}

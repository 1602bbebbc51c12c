package com.ralvotro.cozycozy.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters, kept in the order they are put. toString() gives "k=v&k=v" with keys and
 * values URL-encoded in UTF-8 ("" when empty); it is used as the GET query and the POST body.
 */
public class RequestParams {

    private final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

    /**
     * A null value leaves the key out of the request.
     */
    public void put(String key, String value) {
        if (value != null) {
            mParams.put(key, value);
        }
    }

    public void put(String key, int value) {
        mParams.put(key, String.valueOf(value));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return sb.toString();
    }
}

/*
 * Passes one request's outcome to a JSON-object listener, a JSON-array listener or a failure
 * listener. It then clears every reference it holds. An optional owner list holds pending
 * handlers, and a handler removes itself from it after a listener fires. After any result or
 * cancel, the listeners are null, so each handler reports at most one outcome.
 */
package com.ralvotro.cozycozy.network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponseHandler {

    private OnJsonObjectListener mOnJsonObjectListener;
    private OnJsonArrayListener mOnJsonArrayListener;
    private OnFailureListener mOnFailureListener;
    /**
     * List of outstanding handlers kept by the caller; null when no owner is given.
     */
    private ArrayList<ApiResponseHandler> mOwner;

    public ApiResponseHandler() {
        mOnJsonObjectListener = null;
        mOnJsonArrayListener = null;
        mOnFailureListener = null;
        mOwner = null;
    }

    public ApiResponseHandler(OnJsonObjectListener listener, OnFailureListener failureListener) {
        mOnJsonObjectListener = listener;
        mOnJsonArrayListener = null;
        mOnFailureListener = failureListener;
        mOwner = null;
    }

    public ApiResponseHandler(OnJsonArrayListener listener, OnFailureListener failureListener) {
        mOnJsonObjectListener = null;
        mOnJsonArrayListener = listener;
        mOnFailureListener = failureListener;
        mOwner = null;
    }

    public ApiResponseHandler(OnJsonObjectListener listener, OnFailureListener failureListener, ArrayList<ApiResponseHandler> owner) {
        mOnJsonObjectListener = listener;
        mOnJsonArrayListener = null;
        mOnFailureListener = failureListener;
        mOwner = owner;
    }

    public ApiResponseHandler(OnJsonArrayListener listener, OnFailureListener failureListener, ArrayList<ApiResponseHandler> owner) {
        mOnJsonObjectListener = null;
        mOnJsonArrayListener = listener;
        mOnFailureListener = failureListener;
        mOwner = owner;
    }

    /**
     * Later callbacks from the running task find null listeners and do nothing. The handler is not
     * removed from the owner list.
     */
    public void cancel() {
        clear();
    }

    public void onSuccess(JSONObject json) {
        if (mOnJsonObjectListener != null) {
            mOnJsonObjectListener.onJsonObject(json);

            // Removal happens only when the listener exists. A mismatched result, such as an array
            // sent to an object handler, fires nothing, clears the references and leaves the
            // handler in the owner list.
            if (mOwner != null) {
                mOwner.remove(this);
            }
        }

        clear();
    }

    public void onSuccess(JSONArray json) {
        if (mOnJsonArrayListener != null) {
            mOnJsonArrayListener.onJsonArray(json);

            if (mOwner != null) {
                mOwner.remove(this);
            }
        }

        clear();
    }

    public void onFailure() {
        if (mOnFailureListener != null) {
            mOnFailureListener.onFailure();

            if (mOwner != null) {
                mOwner.remove(this);
            }
        }

        clear();
    }

    /**
     * Nulls the listeners and owner so the callers they refer to can be released.
     */
    private void clear() {
        mOnJsonObjectListener = null;
        mOnJsonArrayListener = null;
        mOnFailureListener = null;
        mOwner = null;
    }

    public interface OnJsonObjectListener {
        void onJsonObject(JSONObject json);
    }

    public interface OnJsonArrayListener {
        void onJsonArray(JSONArray json);
    }

    public interface OnFailureListener {
        void onFailure();
    }
}

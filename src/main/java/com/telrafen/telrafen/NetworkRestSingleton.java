/*
 * Holds one process-wide Volley request queue, built from the application context on the first
 * getInstance call; requests added through it get a tag so they can later be cancelled together.
 */
package com.telrafen.telrafen;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class NetworkRestSingleton {
    private static NetworkRestSingleton mNetworkRequestSingleton;
    /**
     * Static and set from getApplicationContext, so the singleton keeps the application rather
     * than a passed-in Activity.
     */
    private static Context mContext;
    private RequestQueue mRequestQueue;

    private NetworkRestSingleton(Context context) {
        mContext = context.getApplicationContext();
        this.mRequestQueue = getRequestQueue();
    }

    /**
     * Synchronized so that two threads calling at once cannot each build their own instance.
     */
    public static synchronized NetworkRestSingleton getInstance(Context context) {
        if (mNetworkRequestSingleton == null)
        {
            mNetworkRequestSingleton = new NetworkRestSingleton(context);
        }
        return mNetworkRequestSingleton;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null)
        {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag)
    {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}

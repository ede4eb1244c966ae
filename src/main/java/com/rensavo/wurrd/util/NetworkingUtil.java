/*
 * Holds one app-wide Volley request queue and a bitmap-caching image loader, and decides whether
 * the device has a working internet connection. checkWorkingInternetConnection tests in order for
 * a check already running, then a 60-second cache window, then the platform's connectivity state.
 * Only then does it send a GET to a first status endpoint, falling back to a second if the first
 * errors or its JSON lacks a "status" key. Each finished check goes through
 * setHasWorkingConnection, which records the result and time and clears the progress flag. Every
 * listener callback runs on a two-thread pool with a CheckNetworkStatus under
 * CHECK_NETWORK_STATUS_KEY in its extra-info map.
 */
package com.rensavo.wurrd.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.util.LruCache;
import android.text.format.DateUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.rensavo.wurrd.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class NetworkingUtil {
    /**
     * Key under which the listener's extra-info map carries a CheckNetworkStatus value.
     */
    public  static final String CHECK_NETWORK_STATUS_KEY        = "check.network.status.key";
    /**
     * Minimum gap, in whole seconds, between unforced checks; compared with the time since the
     * last recorded result.
     */
    private static final long   CHECK_NETWORK_STATUS_THRESHOLD = 60;      // in seconds
    /**
     * JSON key whose mere presence in a status endpoint's reply counts as a working connection;
     * its value is never read.
     */
    public  static final String RESPONSE_STATUS_KEY             = "status";

    private static NetworkingUtil s_instance;
    /**
     * Application context, so the singleton holds no activity.
     */
    private Context m_context;
    private RequestQueue    m_requestQueue;
    private ImageLoader     m_imageLoader;
    private ConnectivityManager m_connectivityManager;
    /**
     * Wall-clock millis of the last recorded result; starting at 0 means an unforced call is never
     * throttled before a first result exists.
     */
    private Long                m_lastCheckForConnection;
    /**
     * Last known result; read by callbacks when they run on pool threads, not when they are
     * queued.
     */
    private boolean             m_hasWorkingConnection;
    /**
     * Runs every listener callback, so listeners never run on the caller's thread or on Volley's
     * delivery thread.
     */
    private final ExecutorService     m_threadPool                    = Executors.newFixedThreadPool(2);
    /**
     * Marks a check as running; its 60-second expiry lets a new check start even if a request
     * never reports back.
     */
    private final TimedProgressSynchronizer m_checkInternetProgressSynchronizer = new TimedProgressSynchronizer();

    /**
     * Synchronized so concurrent first calls create only one instance; later calls ignore the
     * context argument.
     */
    public static synchronized NetworkingUtil getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new NetworkingUtil(context);
        }

        return s_instance;
    }

    private NetworkingUtil(Context context) {
        m_context = context.getApplicationContext();
        // getRequestQueue builds the queue here because m_requestQueue is still null, and the
        // image loader below needs it.
        m_requestQueue = getRequestQueue();

        m_imageLoader = new ImageLoader(m_requestQueue,
            new ImageLoader.ImageCache() {
                // With default sizing, LruCache counts entries, so this keeps at most 20 bitmaps
                // keyed by URL and evicts the least recently used.
                private final LruCache<String, Bitmap>
                    cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });

        m_connectivityManager = (ConnectivityManager)m_context.getSystemService(
            Context.CONNECTIVITY_SERVICE);

        m_hasWorkingConnection   = false;
        m_lastCheckForConnection = new Long(0);

        // Let's do a check of a working internet connection
        checkWorkingInternetConnection(true, null);
    }

    /**
     * Lazily creates the queue on first use; the constructor relies on this before building the
     * image loader.
     */
    public RequestQueue getRequestQueue() {
        if (m_requestQueue == null) {
            m_requestQueue = Volley.newRequestQueue(m_context);
        }

        return m_requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return m_imageLoader;
    }

    /**
     * The default image is the placeholder until the download completes; the error image replaces
     * it if the download fails.
     */
    public void showImage(NetworkImageView imageView, String imageURL) {
        // Set the image over after an asynchronous call
        imageView.setDefaultImageResId(R.drawable.no_image);
        imageView.setErrorImageResId(R.drawable.broken_image_uri);
        imageView.setImageUrl(imageURL, getImageLoader());
    }

    /**
     * Reports only that the platform sees a connected network, not that the internet is reachable;
     * checkWorkingInternetConnection tests the latter.
     */
    public boolean hasDataConnection() {
        NetworkInfo         ni = m_connectivityManager.getActiveNetworkInfo();

        return ((ni != null) && ni.isConnected());
    }

    /**
     * COMPLETE for a finished check, IN_PROGRESS when another check is running,
     * TIMEOUT_NOT_EXPIRED when the cached result is younger than the threshold.
     */
    public enum CheckNetworkStatus {
        COMPLETE,
        IN_PROGRESS,
        TIMEOUT_NOT_EXPIRED
    }

    /**
     * Returns at once; the network result arrives later through the listener. Synchronized so the
     * in-progress test and the marking as started cannot interleave between two callers.
     */
    public synchronized void checkWorkingInternetConnection(
        final boolean force,
        final OnActionCompleteListener completeListener
    ) {
        // One map per call, filled on the pool thread just before the listener is called.
        final Map<String, Object> completeListenerMap = new HashMap<>();

        // While another check runs, reply with the previous result instead of starting a second
        // request pair.
        if (m_checkInternetProgressSynchronizer.isInProgress()) {
            if (completeListener != null) {
                m_threadPool.submit(
                    new Runnable() {
                        @Override
                        public void run() {
                            completeListenerMap.put(
                                CHECK_NETWORK_STATUS_KEY,
                                CheckNetworkStatus.IN_PROGRESS);

                            completeListener.onActionComplete(
                                m_hasWorkingConnection,
                                completeListenerMap);
                        }
                    });
            }

            return;
        }

        if (!force) {
            long now     = Calendar.getInstance().getTimeInMillis();
            // Integer division truncates: 59,999 ms elapsed gives 59 s, still under 60, so the
            // cached result is returned.
            long elapsed = (now - m_lastCheckForConnection) / DateUtils.SECOND_IN_MILLIS;
            if (elapsed < CHECK_NETWORK_STATUS_THRESHOLD) {
                if (completeListener != null) {
                    m_threadPool.submit(
                        new Runnable() {
                            @Override
                            public void run() {
                                completeListenerMap.put(
                                    CHECK_NETWORK_STATUS_KEY,
                                    CheckNetworkStatus.TIMEOUT_NOT_EXPIRED);

                                completeListener.onActionComplete(
                                    m_hasWorkingConnection,
                                    completeListenerMap);
                            }
                        });
                }

                return;
            }
        }

        // Marked as started before the connectivity test too; setHasWorkingConnection clears it on
        // each path that records a result.
        m_checkInternetProgressSynchronizer.inProgress(true);
        // No active network: record failure without sending any HTTP request.
        if (!hasDataConnection()) {
            setHasWorkingConnection(false);
            if (completeListener != null) {
                m_threadPool.submit(
                    new Runnable() {
                        @Override
                        public void run() {
                            completeListenerMap.put(
                                CHECK_NETWORK_STATUS_KEY,
                                CheckNetworkStatus.COMPLETE);

                            completeListener.onActionComplete(
                                m_hasWorkingConnection,
                                completeListenerMap);
                        }
                    });
            }

            return;
        }

        // Index 0 is tried first, index 1 only as the fallback.
        final String[] urls = {
            "http://status.example/clienttools/imhere.php",
            Constants.WURRD_NOTIFICATION_SERVER_URL + "/imhere"
        };

        // Built before the first request so the first request's listeners can enqueue it; it is
        // sent at most once per call.
        final JsonObjectRequest secondAttemptRequest = new JsonObjectRequest(
            Request.Method.GET,
            urls[1],
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.has(RESPONSE_STATUS_KEY)) {
                        setHasWorkingConnection(true);
                        if (completeListener != null) {
                            m_threadPool.submit(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        completeListenerMap.put(
                                            CHECK_NETWORK_STATUS_KEY,
                                            CheckNetworkStatus.COMPLETE);

                                        completeListener.onActionComplete(
                                            m_hasWorkingConnection,
                                            completeListenerMap);
                                    }
                                });
                        }
                    } else {
                        setHasWorkingConnection(false);
                        if (completeListener != null) {
                            m_threadPool.submit(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        completeListenerMap.put(
                                            CHECK_NETWORK_STATUS_KEY,
                                            CheckNetworkStatus.COMPLETE);

                                        completeListener.onActionComplete(
                                            m_hasWorkingConnection,
                                            completeListenerMap);
                                    }
                                });
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setHasWorkingConnection(false);
                    if (completeListener != null) {
                        m_threadPool.submit(
                            new Runnable() {
                                @Override
                                public void run() {
                                    completeListenerMap.put(
                                        CHECK_NETWORK_STATUS_KEY,
                                        CheckNetworkStatus.COMPLETE);

                                    completeListener.onActionComplete(
                                        m_hasWorkingConnection,
                                        completeListenerMap);
                                }
                            });
                    }
                }
            }
        );

        // A reply without the status key, or any error, hands over to the fallback without
        // recording a result, so the progress flag stays set until the fallback finishes.
        final JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.GET,
            urls[0],
            null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.has(RESPONSE_STATUS_KEY)) {
                        setHasWorkingConnection(true);
                        m_threadPool.submit(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (completeListener != null) {
                                        completeListenerMap.put(
                                            CHECK_NETWORK_STATUS_KEY,
                                            CheckNetworkStatus.COMPLETE);

                                        completeListener.onActionComplete(
                                            m_hasWorkingConnection,
                                            completeListenerMap);
                                    }
                                }
                            });
                    } else {
                        getRequestQueue().add(secondAttemptRequest);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    getRequestQueue().add(secondAttemptRequest);
                }
            }
        );

        // Only the first request is enqueued here.
        getRequestQueue().add(request);
    }

    /**
     * Stores the result, stamps the time that opens the 60-second throttle window, and clears the
     * progress flag so the next call may check again.
     */
    private synchronized void setHasWorkingConnection(boolean hasWorkingConnection) {
        m_hasWorkingConnection   = hasWorkingConnection;
        m_lastCheckForConnection = Calendar.getInstance().getTimeInMillis();

        m_checkInternetProgressSynchronizer.inProgress(false);
    }
}

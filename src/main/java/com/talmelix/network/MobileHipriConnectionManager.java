/*
 * Tracks a set of DnsLookup route requests and tries to carry them over the mobile HIPRI network.
 * It starts that feature through ConnectivityManager, asks for a host route to each lookup's
 * addresses, and then marks each lookup complete or resets it. Reactions to change are delegated
 * to five ConnectionState objects, and currentState receives every notification. Connectivity
 * broadcasts arrive through onConnectivityChanged and are posted to the handler, as state switches
 * are, so both run in posting order. The connections list is the lock for every change to that
 * list.
 */
package com.talmelix.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.talmelix.ecid.Constants;
import com.talmelix.ecid.R;
import com.talmelix.ecid.TraceLog;

import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

public class MobileHipriConnectionManager implements Constants {

    /**
     * Created by the first getInstance call; later calls ignore their context, which is why the
     * status getters can pass null. If construction throws, null is returned and the next call
     * tries again.
     */
    private static MobileHipriConnectionManager instance = null;
    protected Context context = null;

    /**
     * Bound to the Looper of the thread that constructs the manager; all posted state and change
     * runnables run there.
     */
    Handler handler = new Handler();

    protected boolean available = false;
    /**
     * Both flags describe only TYPE_MOBILE_HIPRI networks and are written only by
     * refreshNetworkInfo.
     */
    protected boolean connected = false;

    private ConnectionState readyState;
    ConnectionState idleState;
    ConnectionState noConnectionState;
    ConnectionState retryState;
    ConnectionState activeState;

    protected ConnectionState currentState;
    ArrayList connections;
    protected ConnectivityManager connectivityManager;

    static NetworkListener listener = null;

    protected MobileHipriConnectionManager(Context context) throws Exception {
        this.context = context;

        readyState = new ReadyState(this);
        idleState = new IdleState(this);
        noConnectionState = new NoConnectionState(this);
        retryState = new RetryState(this);
        activeState = new ConnectedState(this);

        currentState = readyState;

        connections = new ArrayList();

        connectivityManager = (ConnectivityManager)context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            throw new Exception("Could not get connectivity service");
        }

        // The initial refresh lets readyState handle a null intent as soon as the flags are known.
        notifyChange(true, null);
    }

    public static MobileHipriConnectionManager getInstance(Context context) {
        if(instance == null) {
            try {
                instance = new MobileHipriConnectionManager(context);
            } catch (Exception e) {
                Log.e("MobileHipriConnectionManager", e.getMessage());
            }
        }
        return instance;
    }

    public static String getStatusText() {
        MobileHipriConnectionManager a =
                MobileHipriConnectionManager.getInstance(null);

        if (a != null) {
            return a.currentState.getCode();
        }

        return "x"; // never initialized
    }

    public static void setListener(NetworkListener listener) {
        MobileHipriConnectionManager.listener = listener;
    }

    public static int getStatusIcon() {
        MobileHipriConnectionManager a = MobileHipriConnectionManager.getInstance(null);

        if (a != null) {
            return a.currentState.getIconRes();
        }

        return R.drawable.red_dot; // never initialized
    }

    void notifyChange(boolean refresh, Intent intent) {
        if(refresh) {
            refreshNetworkInfo();
        }
        currentState.handleIntent(intent);
    }

    /**
     * Returns the first lookup with an equal hostname; lookups created with a null hostname never
     * match.
     */
    public DnsLookup findByHost(String hostname) {
        synchronized (connections) {
            Iterator iterator = connections.iterator();
            DnsLookup lookup;

            while (iterator.hasNext()) {
                lookup = (DnsLookup) iterator.next();
                if (lookup.hostname != null && lookup.hostname.equals(hostname))
                    return lookup;
            }
            return null;
        }
    }

    /**
     * The new lookup is created with a null hostname, so findByHost can't find it while the older
     * lookups for the same host are released one by one. The loop ends because release removes
     * each one from the list. Example: two earlier lookups for one host are both released, leaving
     * the new one as the only match. The lock is reentrant, so the nested synchronized calls don't
     * block.
     */
    public DnsLookup openRoute(InetAddress[] addresses, String hostname) {
        synchronized (connections) {
            DnsLookup connection = newConnection(addresses, null);

            for(;;) {
                DnsLookup example = findByHost(hostname);
                if (example == null)
                    break;
                release(example);
            }
            connection.hostname = hostname;

            return connection;
        }
    }

    public void onConnectivityChanged(Intent intent) {
        TraceLog.acquireStatic("wlHPConnChange");
        postChange(true, intent);
    }

    protected void switchState(ConnectionState newState) {
        handler.post(new StateRunnable(this, newState));
    }

    public void release(DnsLookup connection) {
        synchronized (connections) {
            connections.remove(connection);

            // After removal, the current state gets a null intent so it can react to the smaller
            // list.
            currentState.handleIntent(null);
        }
    }

    protected void postChange(boolean refresh, Intent intent) {
        handler.post(new ConnChangeRunnable(this, refresh, intent));
    }

    protected boolean requestRouteTo(InetAddress address) {
        boolean ret = false;
        int host = 0;

        // requestRouteToHost takes an IPv4 address packed into an int in native byte order. For
        // address bytes [a, b, c, d], big-endian puts a in the highest byte, and little-endian
        // puts d highest so that a lands in the lowest byte.
        boolean byteOrder = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

        if (address == null) {
            Log.e("MobileHipriConnectionManager","Could not get the address");
        }

        byte[] addrBytes = address.getAddress();

        if (byteOrder) {
            host = ((addrBytes[0] & 0xff) << 24) |
                    ((addrBytes[1] & 0xff) << 16) |
                    ((addrBytes[2] & 0xff) << 8) |
                    ( addrBytes[3] & 0xff);
        } else {
            host = ((addrBytes[3] & 0xff) << 24) |
                    ((addrBytes[2] & 0xff) << 16) |
                    ((addrBytes[1] & 0xff) << 8) |
                    ( addrBytes[0] & 0xff);
        }

        if (connectivityManager == null) {
            Log.e("MobileHipriConnectionManager", "Could not get ConnectivityManager");
        } else {
            // The mobile HIPRI type, the same one refreshNetworkInfo watches.
            return connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, host);
        }
        return ret;

    }

    /**
     * Refreshes the flags, resolves every address of the URL's host, opens a lookup for them, then
     * waits up to 60 * 1000 ms. If waitFor returns false, the lookup is released and null
     * returned. A URL without a host, or a failed resolution, also gives null. The lookup carries
     * the fixed name MobileHipriConnectionManager instead of the host, so openRoute never releases
     * it.
     */
    public DnsLookup connectToUrl(String urlString) {
        DnsLookup arg = null;

        notifyChange(true, null);

        Uri url = Uri.parse(urlString);
        String hostname = url.getHost();

        if (hostname != null) {
            InetAddress[] addresses = null;
            try {
                addresses = InetAddress.getAllByName(hostname);
            } catch (Exception e) {
                addresses = null;
            }
            if(addresses != null && addresses.length > 0) {
                arg = newConnection(addresses, "MobileHipriConnectionManager");
                if (!arg.waitFor(60 * 1000L)) {
                    release(arg);
                    arg = null;
                }
            }
        }
        return arg;
    }

    public DnsLookup newConnection(InetAddress[] addresses, String hostname) {
        synchronized (connections) {
            DnsLookup connection = new DnsLookup(hostname);
            connection.addresses = addresses;
            // Routing starts before the lookup joins the list; then the state is notified without
            // refreshing the flags.
            startConnection(connection);
            connections.add(connection);
            notifyChange(false, null);
            return connection;
        }
    }

    protected void startConnection(DnsLookup connection) {
        // startHipri runs first and may start the feature. Routing is tried only if that succeeded
        // and the manager is already in activeState; otherwise the lookup is reset.
        if (startHipri() && currentState == activeState) {
            tryRoute(connection);
        } else {
            connection.reset(false);
        }
    }

    public boolean isConnected() {
        return (isMobileConnected()) || connected;
    }

    /**
     * There are three cases. When mobile is the active network, the lookup completes with false
     * and no routes are requested. When HIPRI is connected, a route is requested for each address,
     * and the first refusal completes the lookup with true and returns false. With neither, the
     * lookup is reset and false is returned.
     */
    protected boolean tryRoute(DnsLookup connection) {
        boolean result = true;

        if (isMobileConnected()) {
            connection.complete(false);
        } else if (connected) {
            for (InetAddress address: connection.addresses) {
                if (!requestRouteTo(address)) {
                    connection.complete(true);
                    result = false;
                    break;
                }
            }
            if (result) {
                connection.complete(false);
            }
        } else {
            connection.reset(false);
            result = false;
        }
        return result;
    }

    /**
     * Both flags are cleared first so they reflect only networks of type TYPE_MOBILE_HIPRI seen in this pass. With
     * no network info at all, both stay false.
     */
    public synchronized void refreshNetworkInfo() {
        available = false;
        connected = false;

        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        if (networkInfo != null) {
            for (NetworkInfo ni : networkInfo) {
                Log.i("MobileHipriConnectionManager", "Network type: ["+ni.getType()+"] "+ni.getTypeName()+" subtype ["+
                        ni.getSubtypeName()+"]");
                if (ni.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI) {
                    available |= ni.isAvailable();
                    connected |= ni.isConnected();
                }
            }
        }
    }
    public boolean checkAllRoutes() {
        boolean result = true;
        synchronized (connections) {
            for (DnsLookup lookup : (ArrayList<DnsLookup>)connections) {
                // Every lookup is tried even after a failure; the result is false if any one
                // failed.
                result = (tryRoute(lookup)) ? result : false;
            }
        }
        return result;
    }

    protected void resetAll() {
        synchronized (connections) {
            for (DnsLookup lookup: (ArrayList<DnsLookup>)connections) {
                lookup.complete(true);
            }
        }
    }

    public void disconnectAll() {
        synchronized(connections) {
            for(DnsLookup lookup: (ArrayList<DnsLookup>)connections) {
                lookup.reset(false);
            }
        }
    }

    /**
     * Returns true at once when mobile is already the active network. Otherwise the flags are
     * refreshed; an unavailable HIPRI network or -1 from startUsingNetworkFeature gives false, and
     * any other result counts as started.
     */
    public boolean startHipri() {
        boolean result = true;
        /* Make sure the intended carrier is in a connected state, before we start the HIPRI */
        if(!isMobileConnected()) {
            refreshNetworkInfo();
            if(!available) {
                result = false;
            } else if (connectivityManager.startUsingNetworkFeature(
                    ConnectivityManager.TYPE_MOBILE,
                    "enableHIPRI") == -1) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Check if device is connected to mobile or not.
     */
    public boolean isMobileConnected() {
        boolean result = false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            int intendedcarriertype = networkInfo.getType();

            // Only the active network counts, and it must be TYPE_MOBILE and CONNECTED; an active
            // network of any other type gives false.
            if ((intendedcarriertype == ConnectivityManager.TYPE_MOBILE)
                    && (networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
                result = true;
            }
        }
        return result;
    }

    public boolean isOtherConnected() {
        boolean connected = false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            int intendedcarriertype = networkInfo.getType();

            // Any active network not of TYPE_MOBILE counts, whatever its state; with no active
            // network the result is false.
            connected = true;
            if (intendedcarriertype == ConnectivityManager.TYPE_MOBILE) {
                connected = false;
            }
        }
        return connected;
    }
}

package com.mivorio.dev842139.app1023827;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage state for code that has no Context at hand. The application is taken from
 * the running process; when it cannot be had, the network counts as available and online, so the
 * downloader reports any real failure, and as not on Wi-Fi.
 */
public final class NetworkState {
    private NetworkState() {
    }

    /**
     * The running application, or null. ActivityThread is not part of the SDK, so any failure to
     * reach it gives null.
     */
    static Context getApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static ConnectivityManager getConnectivityManager() {
        Context context = getApplication();
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /**
     * A network is connected or connecting.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * A network is connected.
     */
    public static boolean isOnline() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The connected network is Wi-Fi.
     */
    public static boolean isOnWifi() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The external storage that holds the cache directory is mounted and writable.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

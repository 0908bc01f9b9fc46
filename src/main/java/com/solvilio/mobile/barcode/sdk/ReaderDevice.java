/*
 * Connects to the MX Connect reader, tracks the connection state and hands reads to one listener.
 * connect sets Connecting, runs the blocking DataManSystem.connect on a new thread, then posts the
 * outcome to the main thread. There the outcome is checked against the state, so a disconnect that
 * came in the meantime wins. DataManSystem reports reads and unasked disconnects to this class,
 * which turns them into ReadResults and state changes. Availability is checked through the package
 * manager, and package install and removal broadcasts can be watched.
 */
package com.solvilio.mobile.barcode.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManSystem;

/**
 * The reader that the separately installed MX Connect app serves. Every listener call comes on
 * the main thread.
 */
public class ReaderDevice implements DataManSystem.OnReaderEventListener {

    public enum Availability {
        AVAILABLE,
        UNAVAILABLE
    }

    public interface ReaderDeviceListener {
        void onConnectionStateChanged(ReaderDevice readerDevice);

        void onReadResultReceived(ReaderDevice readerDevice, ReadResults results);

        void onAvailabilityChanged(ReaderDevice readerDevice);
    }

    public interface OnConnectionCompletedListener {
        /**
         * @param error null when connected, else why not
         */
        void onConnectionCompleted(ReaderDevice readerDevice, Throwable error);
    }

    /**
     * Both getAvailability and the package broadcast receiver check this package name.
     */
    static final String MX_CONNECT_PACKAGE = "com.solvilio.mxconnect";

    private final Context context;
    private final DataManSystem dataManSystem;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ReaderDeviceListener listener;
    private ConnectionState connectionState = ConnectionState.Disconnected;
    /**
     * Non-null only while listening. startAvailabilityListening checks it so the receiver is never
     * registered twice.
     */
    private BroadcastReceiver packageReceiver;

    private ReaderDevice(Context context) {
        this.context = context;
        dataManSystem = new DataManSystem(context);
        // DataManSystem posts read results and lost connections to this object on the main thread.
        dataManSystem.setReaderEventListener(this);
    }

    public static ReaderDevice getMXDevice(Context context) {
        return new ReaderDevice(context.getApplicationContext());
    }

    public Availability getAvailability() {
        try {
            // Only whether this throws NameNotFoundException matters; the returned info is not
            // used.
            context.getPackageManager().getPackageInfo(MX_CONNECT_PACKAGE, 0);
            return Availability.AVAILABLE;
        } catch (PackageManager.NameNotFoundException e) {
            return Availability.UNAVAILABLE;
        }
    }

    /**
     * Until stopped, MX Connect being installed or removed calls onAvailabilityChanged.
     */
    public void startAvailabilityListening() {
        if (packageReceiver != null) {
            return;
        }
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Package broadcasts carry a "package:<name>" URI, so the scheme-specific part is
                // the package name. Both install and removal land here, so the listener must call
                // getAvailability to learn which one happened.
                if (MX_CONNECT_PACKAGE.equals(intent.getData().getSchemeSpecificPart()) && listener != null) {
                    listener.onAvailabilityChanged(ReaderDevice.this);
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // An intent filter without a data scheme matches only intents with no data, so package
        // broadcasts would never arrive without this line.
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
    }

    public void stopAvailabilityListening() {
        if (packageReceiver != null) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    /**
     * Connects off the main thread, then reports on it.
     */
    public void connect(OnConnectionCompletedListener onCompleted) {
        // The state is set before the thread starts, so a disconnect() during the connect attempt
        // sees Connecting and can cancel it.
        setConnectionState(ConnectionState.Connecting);
        new Thread(() -> {
            Throwable error = null;
            try {
                dataManSystem.connect();
            } catch (Exception e) {
                error = e;
            }
            final Throwable result = error;
            mainHandler.post(() -> {
                // Example: connect(), then disconnect() before the result arrives. The state is
                // now Disconnected, so the late connection is closed and onCompleted is not
                // called.
                if (connectionState != ConnectionState.Connecting) {
                    // disconnect() came first: the connection is not wanted anymore.
                    disconnectSystem();
                    return;
                }
                // On failure the state goes back to Disconnected, and the cause reaches
                // onCompleted.
                setConnectionState(result == null ? ConnectionState.Connected : ConnectionState.Disconnected);
                if (onCompleted != null) {
                    onCompleted.onConnectionCompleted(this, result);
                }
            });
        }).start();
    }

    public void disconnect() {
        // When already Disconnected, nothing is torn down and no second state change is reported.
        if (connectionState != ConnectionState.Disconnected) {
            // During Connecting, the system may not be connected yet. The posted connect result
            // closes it again once it arrives.
            disconnectSystem();
            setConnectionState(ConnectionState.Disconnected);
        }
    }

    private void disconnectSystem() {
        try {
            dataManSystem.disconnect();
        } catch (Exception e) {
            // The connection is gone either way.
        }
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public DataManSystem getDataManSystem() {
        return dataManSystem;
    }

    public void setReaderDeviceListener(ReaderDeviceListener listener) {
        this.listener = listener;
    }

    private void setConnectionState(ConnectionState state) {
        connectionState = state;
        if (listener != null) {
            listener.onConnectionStateChanged(this);
        }
    }

    @Override
    public void onReadResultReceived(DataManSystem dataManSystem, boolean goodRead, String readString) {
        if (listener != null) {
            // Each read the reader sends becomes a ReadResults holding exactly one result.
            listener.onReadResultReceived(this, new ReadResults(new ReadResult(goodRead, readString)));
        }
    }

    @Override
    public void onDisconnected(DataManSystem dataManSystem) {
        // In Disconnected there is nothing to report. While Connecting, the pending connect result
        // sets the state.
        if (connectionState == ConnectionState.Connected) {
            setConnectionState(ConnectionState.Disconnected);
        }
    }
}

package com.solvilio.mxconnect.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the service of the separately installed MX Connect app, for the tests and the
 * start only. It answers the Messenger protocol that the app's MXConnectServiceConnector speaks
 * and hands the data to a StandInReader, whose answers go back to the client as data messages.
 */
public class MXConnectService extends Service {

    // The message ids and extras of MXConnectServiceConnector.ServiceConstants.
    static final int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
    static final int MESSAGE_ID_DISCONNECT = 101;
    static final int MESSAGE_ID_DATA = 102;
    static final int MESSAGE_ID_CONNECTED = 1001;
    static final int MESSAGE_ID_DISCONNECTED = 1002;
    static final String EXTRA_DATA = "data";

    private final StandInReader reader = new StandInReader(this::sendToClient);
    private Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ID_REGISTER_EVENT_RECEIVER:
                    client = msg.replyTo;
                    reply(client, MESSAGE_ID_CONNECTED);
                    break;
                case MESSAGE_ID_DATA:
                    reader.receive(msg.getData().getByteArray(EXTRA_DATA));
                    break;
                case MESSAGE_ID_DISCONNECT:
                    client = null;
                    reply(msg.replyTo, MESSAGE_ID_DISCONNECTED);
                    break;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    public StandInReader getReader() {
        return reader;
    }

    private void reply(Messenger to, int what) {
        try {
            to.send(Message.obtain(null, what));
        } catch (RemoteException e) {
            client = null;
        }
    }

    private void sendToClient(byte[] bytes) {
        if (client == null) {
            return;
        }
        Message message = Message.obtain(null, MESSAGE_ID_DATA);
        Bundle data = new Bundle();
        data.putByteArray(EXTRA_DATA, bytes);
        message.setData(data);
        try {
            client.send(message);
        } catch (RemoteException e) {
            client = null;
        }
    }
}

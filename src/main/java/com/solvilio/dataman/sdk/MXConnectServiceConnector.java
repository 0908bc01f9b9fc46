/*
 * Bridges a byte-stream connector to an Android bound service in another app, using Messenger IPC
 * in both directions. connectImpl starts and binds the service, then waits on connectLock until
 * MessageHandler reports a connected or failed event, or the timeout passes. Writes go out as
 * MESSAGE_ID_DATA bundles, while incoming data messages are appended to readBuffer and wake a
 * reader blocked on readLock. terminate sets readBufferPos to -1 as an end-of-stream marker, so
 * reads return -1 until the next connectImpl resets it.
 */
package com.solvilio.dataman.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.dataman.sdk.exceptions.MXConnectException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

class MXConnectServiceConnector extends SystemConnectorBase {

	
	/**
	 * connectImpl waits on this lock; it is notified by the connected and failed events and by
	 * terminate.
	 */
	private final Object connectLock = new Object();
	/**
	 * Readers wait on this lock; it is notified once per incoming data message, and terminate
	 * notifies all waiting readers.
	 */
	private final Object readLock = new Object();
	
	private boolean isBound = false;
	private volatile boolean connected = false;
	/**
	 * Holds received bytes not yet fully consumed; its monitor also guards readBufferPos.
	 */
	private ByteArrayOutputStream readBuffer;
	private static final int MAX_BUF_SIZE = 65536;
	/**
	 * Offset of the next unread byte in readBuffer, or -1 once the session has been terminated.
	 */
	private int readBufferPos;
	/**
	 * Passed to the service with the disconnect request under EXTRA_FULL_DISCONNECT.
	 */
	private boolean fullDisconnect = false;
	private Context context;
	private Messenger mServiceMessenger;
	private Messenger mClientMessenger;
	private static final int DEFAULT_CONNECT_TIMEOUT = 5000;
	
	private static class MessageHandler extends Handler
	{
		/**
		 * A weak reference keeps the handler from holding the connector alive; messages arriving
		 * after it has been collected are dropped below.
		 */
		private WeakReference<MXConnectServiceConnector> weakConnector;
		
		public MessageHandler(MXConnectServiceConnector connector)
		{
			weakConnector = new WeakReference<MXConnectServiceConnector>(connector);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			MXConnectServiceConnector connector = weakConnector.get();
			if(connector == null) return;
			
			switch (msg.what) {
			
				case ServiceConstants.MESSAGE_ID_DATA:
					byte[] msgData = msg.getData()
							.getByteArray(ServiceConstants.EXTRA_DATA);
					
					// Appending under the readBuffer monitor keeps it from interleaving with
					// feedBuffer; a null payload makes write throw, and that is only logged.
					synchronized (connector.readBuffer) {
						try
						{
							connector.readBuffer.write(msgData);
						}
						catch(Exception ex)
						{
							connector.log("MXConnectServiceConnector.handleMessage MESSAGE_ID_DATA", "Error " + ex.getMessage());
						}
					}
					
					if (msgData != null)
					{
						connector.log("MXConnectServiceConnector.handleMessage", "Read data len: " + msgData.length);
					}			
					
					// notify wakes a single waiting reader, which then drains as much as its
					// buffer allows.
					synchronized (connector.readLock) {
						connector.readLock.notify();
					}
					
					break;
					
				case ServiceConstants.MESSAGE_ID_CONNECTED:
					synchronized (connector.connectLock) {
						connector.connected = true;
						connector.connectLock.notify();
					}
					break;
					
				case ServiceConstants.MESSAGE_ID_CONNECTION_FAILED:
					connector.log("MXConnectServiceConnector.handleMessage", "Connection failed");
					synchronized (connector.connectLock) {
						connector.connected = false;
						connector.connectLock.notify();
					}
					break;
					
				case ServiceConstants.MESSAGE_ID_DISCONNECTED:
					connector.log("MXConnectServiceConnector.handleMessage", "disconnected");
					// The service ended the session, so unbind and terminate, which makes blocked
					// and later reads return -1.
					connector.unbindService();
					connector.terminate();
					break;
					
				default:
					super.handleMessage(msg);
			}
		}			
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceMessenger = null;
			isBound = false;
			terminate();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			isBound = true;
			mServiceMessenger = new Messenger(service);
			
			// A new client messenger is made for each binding; mServiceMessenger must be set first
			// because registerEventReceiver sends through it.
			mClientMessenger = new Messenger(new MessageHandler(MXConnectServiceConnector.this));
			registerEventReceiver();			
		}
	};
	
	/**
	 * IDs 100 to 102 are sent to the service, and MESSAGE_ID_DATA is also received; the handler
	 * switches on the connected, failed and disconnected events.
	 */
	interface ServiceConstants{
		
		int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
		int MESSAGE_ID_DISCONNECT = 101;
		int MESSAGE_ID_DATA = 102;
		
		int MESSAGE_ID_CONNECTED = 1001;
		int MESSAGE_ID_DISCONNECTED = 1002;
		int MESSAGE_ID_ISCONNECTED = 1004;
		int MESSAGE_ID_CONNECTION_FAILED = 1005;
		
		String EXTRA_DATA = "data";
		String EXTRA_CLIENT_PACKAGE_NAME = "package_name";
		String EXTRA_ERROR_MESSAGE = "errorMessage";
		String EXTRA_FULL_DISCONNECT = "full_disconnect";
	}
	
	MXConnectServiceConnector(Context context, boolean fullDisconnect)
	{
		// 65536 is only the initial capacity: ByteArrayOutputStream grows past it, so it does not
		// cap buffered data.
		this.readBuffer = new ByteArrayOutputStream(MAX_BUF_SIZE);
		this.readBufferPos = 0;
		this.context = context;
		this.fullDisconnect = fullDisconnect;
	}
	
	@Override
	protected int connectImpl(int timeoutMs) throws Exception {
		
		// The method returns the elapsed milliseconds, e.g. a start at 1000 and an end at 1350
		// give 350.
		long startTimestamp = System.currentTimeMillis();
		log("MXConnectServiceConnector.connectImpl", "timeout=" + timeoutMs);
		
		// A timeout of 0 becomes the 5000 ms default rather than an unbounded wait.
		if (timeoutMs == 0)
		{
			timeoutMs = DEFAULT_CONNECT_TIMEOUT;
		}
		
		// Clears leftover bytes and the -1 terminated marker from a previous session.
		synchronized (readBuffer) {
			this.readBufferPos = 0;
			this.readBuffer.reset();
		}
		
		ComponentName componentName = new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(componentName);
		
		try {
			
			ComponentName startResult = context.startService(serviceIntent);
			
			// startService returns null when the component cannot be found; this exception is
			// rethrown unchanged by the second catch.
			if (startResult == null ){
				throw new MXConnectException("Unable to start service, please check, whether MXConnect app is installed on your device.");
			}
			
			context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			log("MXConnectServiceConnector.connectImpl", "Service bound");
									
			//wait for connection
			synchronized (connectLock) 
			{
				// The flag is checked under the lock, so a connected event that arrives before the
				// wait is not missed; an early wakeup from terminate leaves connected false and
				// fails below.
				if (!connected)
				{
					connectLock.wait(timeoutMs);
				}
			}
			
			if (!connected)
			{
				log("MXConnectServiceConnector.connectImpl", "Connection has failed: The device might be busy or offline.");
				throw new MXConnectException("The device might be busy or offline.");
			}
			
		} 
		catch(InterruptedException e)
		{
			log("connectImpl", "Interrupted: " + e.getMessage());
			throw e;
		}
		catch(MXConnectException e)
		{
			throw e;
		}
		catch (Exception e) {
			// Any other failure, such as a security error from startService, is reported as this
			// generic message.
			throw new MXConnectException("Unable to connect to service, please check, whether the latest Solvilio QuickSetup app is installed on your device.");
		}
		finally {
			
			// Every failure path, interrupts included, unbinds so that the binding does not
			// linger.
			if(!connected)
			{
				unbindService();
			}
		}
		
		long endTimestamp = System.currentTimeMillis();
		
		return (int)(endTimestamp - startTimestamp);
	}

	@Override
	protected void disconnectImpl() throws Exception {
		
		// Nothing is sent or torn down unless the service is bound.
		if (isBound) {
			
			log("MXConnectServiceConnector.disconnectImpl", "");
			
			Message message = Message.obtain(null,
					ServiceConstants.MESSAGE_ID_DISCONNECT, 0, 0);
			message.replyTo = mClientMessenger;
			
			Bundle data = new Bundle();
			String packageName = context.getApplicationContext().getPackageName();
			data.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, packageName);
			data.putBoolean(ServiceConstants.EXTRA_FULL_DISCONNECT, fullDisconnect);
			message.setData(data);
			
			try {
				mServiceMessenger.send(message);
			} 
			catch (Exception e) {
				throw new MXConnectException(e.getMessage());
			}
			finally
			{
				// The finally block runs even when the send fails, so terminate always wakes
				// blocked readers and connect waiters.
				if(connected)
				{
					unbindService();
				}
				
				terminate();
			}
		}
	}

	@Override
	protected void writeImpl(byte[] buffer, int offset, int length) throws Exception {
		Bundle data = new Bundle();
		byte[] transferBuffer;
		// Copies only for a sub-range: a 10-byte buffer with offset 2 and length 5 sends bytes 2
		// to 6, while offset 0 with length 10 sends the array itself.
		if(offset > 0 || length+offset < buffer.length)
		{
			transferBuffer = Arrays.copyOfRange(buffer, offset, length + offset);
		}
		else
		{
			transferBuffer = buffer;
		}
		data.putByteArray(ServiceConstants.EXTRA_DATA, transferBuffer);
		try {
			sendMessageToServer(ServiceConstants.MESSAGE_ID_DATA, data);
		} catch (Exception e) {
			// Any send failure surfaces as IOException, and the original exception is not
			// attached.
			throw new IOException("Failed to send IPC message");
		}
		
		Thread.sleep(1); // throttle: wait a millisecond
	}

	@Override
	protected int readImpl(byte[] buffer, int offset, int length) {
		return read(buffer, offset, length, 0);
	}

	@Override
	protected int readImpl(byte[] buffer, int offset, int length, int timeoutMs) {
		
		if (length == 0) return 0; // no point in reading 0 bytes
		
		log("MXConnectServiceConnector.readImpl", "timeout=" + timeoutMs);
		
		// The deadline only matters for a positive timeout; with 0 the loop waits until notified.
		long deadline = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				//data is already on the buffer?
				synchronized (readBuffer) {
					
					if (readBufferPos == -1)
					{//terminated:
						return -1;
					}
					
					// Returns 0 when nothing is buffered, which falls through to the wait.
					int cnt = feedBuffer(buffer, offset, length);
					if (cnt > 0) {
						log("MXConnectServiceConnector.readImpl", "ReadLen " + cnt);
						return cnt;
					}
				}
				
				//wait for data:
				synchronized (readLock) {
					// A timeout of 0 waits until notified. Once a positive timeout has passed with
					// no data, the read returns 0. Data or termination that came after the check
					// above is not waited for, as its notify has already been given.
					long waitMs = deadline - System.currentTimeMillis();
					if (timeoutMs > 0 && waitMs <= 0) return 0;
					if (readBuffer.size() == 0 && readBufferPos != -1) readLock.wait(timeoutMs > 0 ? waitMs : timeoutMs);
				}
			}
		} catch (InterruptedException e) {
			// An interrupt is reported as end of stream; the thrown InterruptedException has
			// already cleared the thread's interrupt flag.
			return -1;
		}
	}
	
	/** Serves data to the client from the buffer.
	 * Call this method only when you hold monitor to the readBuffer.
	 * Removes the data from the buffer when consumed.
	 * @return count Count of bytes placed in the buffer.
	 */
	private int feedBuffer(byte[] buffer, int offset, int length)
	{
		byte[] chunk = readBuffer.toByteArray();
		
		// toByteArray copies the whole buffer on each call; with 10 bytes buffered, pos 4 and
		// length 8, length is cut to 6, bytes 4 to 9 are copied, and pos reaches 10, so the buffer
		// is reset.
		if (readBufferPos + length > chunk.length){
			length = chunk.length - readBufferPos;
		}
		
		System.arraycopy(chunk, readBufferPos, buffer, offset, length);
		
		readBufferPos += length;
		
		if (readBufferPos >= chunk.length){
			readBuffer.reset(); // the whole chunk has been consumed: clean the buffer
			readBufferPos=0; //set the read pointer to 0.
		}

		return length;
	}
	
	private void registerEventReceiver()
	{
		// Registration carries the client package name and replyTo messenger; a send failure is
		// only logged, so connectImpl then waits out its timeout.
		Message message = Message.obtain(null,
				ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER,
				0, 0);
		message.replyTo = mClientMessenger;
		Bundle data = new Bundle();
		String packageName = context.getApplicationContext().getPackageName();
		data.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, packageName);
		message.setData(data);
		try
		{
			mServiceMessenger.send(message);
		}
		catch(Exception ex)
		{
			log("registerEventReceiver", "Failed to send message " + ex.getMessage());
		}
	}
	
	/**
	 * Called from the disconnect event, onServiceDisconnected and disconnectImpl, so it can run
	 * more than once per session.
	 */
	private void terminate()
	{
		log("MXConnectServiceConnector.terminate", "");
		this.connected = false;
		
		synchronized(readBuffer)
		{
			// The -1 marker makes readImpl return -1 until connectImpl resets the position.
			readBufferPos = -1;
		}
		
		//unblock waiting threads: end the communication.
		
		synchronized (readLock) 
		{
			readLock.notifyAll();
		}

		synchronized (connectLock) 
		{
			// Wakes connectImpl with connected false, so a pending connect fails immediately.
			connectLock.notify();
		}
	}
	
	private void unbindService()
	{
		   if (serviceConnection != null) 
		   {
	            try {
	            	
	                // Errors, such as unbinding a connection that is not bound, are swallowed, so
	                // repeated calls only log.
	                context.unbindService(serviceConnection);
	            }
	            catch(Exception e)
	            {}
	            log("unbindService", "Service unbound");
	        }
		   
		   isBound = false;
	}
	
	private void sendMessageToServer(int messageId, Bundle data)
			throws RemoteException {
		// Data messages carry no replyTo, unlike registration and disconnect requests.
		Message message = Message.obtain(null, messageId);
		if (data != null)
			message.setData(data);
		try {
			mServiceMessenger.send(message);
		} catch (RemoteException remoteException) {
			log("sendMessageToServer", "Failed to send message to remote " + remoteException.getMessage());
			throw remoteException;
		}
	}
}

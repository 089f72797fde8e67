/*
 * Owns one worker thread per service that serves a ZeroMQ socket: onStartCommand reads the
 * endpoint and starts the thread, which gets its socket from createSocket and runs work on it.
 * onDestroy clears mWorker, interrupts the thread and joins it, so isRunning turns false and the
 * socket is closed before destruction ends. Subclasses supply the payload through hasDataToSend,
 * getDataToSend, sendFlags and onReceive.
 */
package org.lorvetra.andy.zmqbaseservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.lorvetra.andy.zmqbaseservice.exception.MalformedDataException;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * What ZmqRepService and ZmqReqService share: a service whose one worker thread runs a ZeroMQ
 * socket on the endpoint that the start Intent holds under the key given to the constructor.
 */
public abstract class ZmqBaseService extends Service {
	protected final String TAG;

	private final String mEndpointKey;

	/**
	 * Volatile because the worker reads it in isRunning while onDestroy sets it to null on the
	 * main thread.
	 */
	private volatile Thread mWorker;

	public ZmqBaseService(String name, String endpointKey) {
		TAG = name;
		mEndpointKey = endpointKey;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start creates a worker; later Intents, and any other endpoint in them,
		// are ignored.
		if (null == mWorker) {
			final String endpoint = intent.getStringExtra(mEndpointKey);
			mWorker = new Thread(TAG) {
				@Override
				public void run() {
					ZMQ.Socket socket = createSocket();
					try {
						work(socket, endpoint);
					} catch (ZMQException e) {
						// onDestroy interrupts a blocking receive, which then fails with EINTR.
						if (isRunning()) {
							Log.e(TAG, e.getMessage(), e);
						}
					} finally {
						socket.close();
					}
				}
			};
			mWorker.start();
		}
		// A restarted service gets its Intent again, and so its endpoint.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Thread worker = mWorker;
		// Cleared before the interrupt so the worker's isRunning is already false when its receive
		// fails; join then waits until the socket has been closed.
		mWorker = null;
		if (null != worker) {
			worker.interrupt();
			try {
				worker.join();
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		super.onDestroy();
	}

	/** True on the worker thread until onDestroy. */
	protected boolean isRunning() {
		return Thread.currentThread() == mWorker;
	}

	/** Hands data to onReceive; data that it refuses is logged and dropped. */
	protected void receive(byte[] data) {
		try {
			onReceive(data);
		} catch (MalformedDataException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/** Binds or connects the socket to the endpoint and serves it while isRunning. */
	protected abstract void work(ZMQ.Socket socket, String endpoint);

	protected abstract ZMQ.Socket createSocket();

	protected abstract byte[] getDataToSend();

	protected abstract boolean hasDataToSend();

	protected abstract int sendFlags();

	protected abstract void onReceive(byte[] data) throws MalformedDataException;
}

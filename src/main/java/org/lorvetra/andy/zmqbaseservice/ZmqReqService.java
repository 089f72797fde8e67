/*
 * Sends on a connected DEALER socket each time hasDataToSend holds, waits for the reply and passes
 * its last frame to receive.
 */
package org.lorvetra.andy.zmqbaseservice;

import android.util.Log;

import org.zeromq.ZMQ;

/**
 * Connects a DEALER socket to a ZeroMQ REP peer, sends it data whenever there is some, and
 * hands on each reply.
 */
public abstract class ZmqReqService extends ZmqBaseService {
	public ZmqReqService(String name, String endpointKey) {
		super(name, endpointKey);
	}

	@Override
	protected void work(ZMQ.Socket socket, String endpoint) {
		socket.connect(endpoint);
		while (isRunning()) {
			if (!hasDataToSend()) {
				continue;
			}
			byte[] data = getDataToSend();
			// The empty frame stands where a REQ socket's delimiter would be; if it fails, the
			// data is not sent.
			if (!socket.send(new byte[0], sendFlags() | ZMQ.SNDMORE) || !socket.send(data, sendFlags())) {
				Log.e(TAG, "Unable to send, data dropped");
				continue;
			}
			// The reply's frames: empty delimiter, then data.
			byte[] frame = socket.recv();
			while (socket.hasReceiveMore()) {
				frame = socket.recv();
			}
			receive(frame);
		}
	}
}

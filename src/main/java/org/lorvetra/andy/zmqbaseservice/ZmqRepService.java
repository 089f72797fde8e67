/*
 * Answers requests on a bound ROUTER socket: each pass reads the identity, delimiter and data
 * frames, passes the data to receive, and replies to the same identity.
 */
package org.lorvetra.andy.zmqbaseservice;

import android.util.Log;

import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/**
 * Binds a ROUTER socket and answers each request of a ZeroMQ REQ peer: the frames identity,
 * empty delimiter and data.
 */
public abstract class ZmqRepService extends ZmqBaseService {
	public ZmqRepService(String name, String endpointKey) {
		super(name, endpointKey);
	}

	@Override
	protected void work(ZMQ.Socket socket, String endpoint) {
		socket.bind(endpoint);
		while (isRunning()) {
			byte[] identity = socket.recv();
			socket.recv();
			receive(socket.recv());
			// A reply goes out only if hasDataToSend holds after onReceive; sending the identity
			// frame first lets ROUTER route it to the requesting peer.
			if (hasDataToSend()) {
				try {
					socket.send(identity, sendFlags() | ZMQ.SNDMORE);
					socket.send(new byte[0], sendFlags() | ZMQ.SNDMORE);
					socket.send(getDataToSend(), sendFlags());
				} catch (ZMQException e) {
					// The peer has gone since its request.
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}
}

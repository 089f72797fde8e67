package org.lorvetra.andy.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.UnsupportedEncodingException;

import org.lorvetra.andy.protobuf.Input;
import org.lorvetra.andy.zmqbaseservice.ZmqRepService;
import org.lorvetra.andy.zmqbaseservice.exception.MalformedDataException;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class ClipboardReceiver extends ZmqRepService {
	private ZContext zmqContext;
	
	private ClipboardManager mClipboard;
	
	public ClipboardReceiver() {
		super("ClipboardOutService", "clipboard");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.zmqContext = new ZContext();
		
		mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		zmqContext.destroy();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.lorvetra.andy.zmqbaseservice.ZmqRepService#createSocket()
	 */
	@Override
	protected ZMQ.Socket createSocket() {
		ZMQ.Socket socket = zmqContext.createSocket(ZMQ.ROUTER);
		// A ROUTER socket with mandatory routing reports an error on sends to an unknown peer
		// identity instead of dropping the message silently.
		socket.setRouterMandatory(true);
		// Messages are queued only to peers whose connection has completed.
		socket.setImmediate(true);
		return socket;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.lorvetra.andy.zmqbaseservice.ZmqRepService#getDataToSend()
	 */
	@Override
	protected byte[] getDataToSend() {
		Input.ClipboardReply.Builder replyBuilder = Input.ClipboardReply.newBuilder();
		// The reply is always OK, whatever the request contained.
		replyBuilder.setType(Input.ClipboardReply.Type.OK);
		return replyBuilder.build().toByteArray();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.lorvetra.andy.zmqbaseservice.ZmqRepService#hasDataToSend()
	 */
	@Override
	protected boolean hasDataToSend() {
		// Every request gets a reply, so the reply flow never waits on state.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.lorvetra.andy.zmqbaseservice.ZmqRepService#sendFlags()
	 */
	@Override
	protected int sendFlags() {
		return ZMQ.NOBLOCK;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.lorvetra.andy.zmqbaseservice.ZmqRepService#onReceive(byte[])
	 */
	@Override
	protected void onReceive(byte[] data) throws MalformedDataException {
		try {
			Input.ClipboardRequest request = Input.ClipboardRequest.parseFrom(data);
			
			// Decodes with the same UTF-8 that ClipboardSender uses when encoding.
			String clipboardData = new String(request.getData().toByteArray(), "UTF-8");
			
			ClipData clip = ClipData.newPlainText("simple text", clipboardData);
			mClipboard.setPrimaryClip(clip);
			
		} catch (InvalidProtocolBufferException e) {
			throw new MalformedDataException("Unable to build ClipboardRequest from received data.", e);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is only logged.
			Log.e(TAG,e.getMessage());
		}
	}
}

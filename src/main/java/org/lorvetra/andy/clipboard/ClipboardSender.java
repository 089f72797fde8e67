package org.lorvetra.andy.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import org.lorvetra.andy.protobuf.Input;
import org.lorvetra.andy.zmqbaseservice.ZmqReqService;
import org.lorvetra.andy.zmqbaseservice.exception.MalformedDataException;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class ClipboardSender extends ZmqReqService {
	private ZContext zmqContext;
	
	private ClipboardManager mClipboard;
	
	private String mClipboardData;
	private final Object mClipboardChangedLock = new Object();
	private ClipboardManager.OnPrimaryClipChangedListener mClipboardListener;

	public ClipboardSender() {
		super("ClipboardInService", "clipboard");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.zmqContext = new ZContext();

		mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		mClipboard.addPrimaryClipChangedListener(mClipboardListener = new ClipboardManager.OnPrimaryClipChangedListener() {
			@Override
			public void onPrimaryClipChanged() {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

				// Only plain-text clips are forwarded, and other MIME types are ignored.
				if (null != clipboard && clipboard.hasPrimaryClip()
						&& clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
					ClipData clipData = clipboard.getPrimaryClip();
					if (null != clipData && clipData.getItemCount() > 0) {
						ClipData.Item clipDataItem = clipData.getItemAt(0);
						if (null != clipDataItem) {
							// Only the first item's text is sent.
							CharSequence clipText = clipDataItem.getText();
							if (null != clipText) {
								// A newer copy overwrites text that has not been sent yet.
								synchronized(mClipboardChangedLock) {
									mClipboardData = clipText.toString();
									mClipboardChangedLock.notify();
								}
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		mClipboard.removePrimaryClipChangedListener(mClipboardListener);
		super.onDestroy();
		zmqContext.destroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.lorvetra.andy.zmqbaseservice.ZmqReqService#createSocket()
	 */
	@Override
	protected ZMQ.Socket createSocket() {
		ZMQ.Socket socket = zmqContext.createSocket(ZMQ.DEALER);
		socket.setImmediate(true);
		// The fixed identity lets the ROUTER peer address replies to a stable name across
		// reconnects.
		socket.setIdentity("clipboardsender".getBytes());
		return socket;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.lorvetra.andy.zmqbaseservice.ZmqReqService#getDataToSend()
	 */
	@Override
	protected byte[] getDataToSend() {
		synchronized(mClipboardChangedLock) {
			Input.ClipboardRequest.Builder request = Input.ClipboardRequest.newBuilder();
			request.setType(Input.ClipboardRequest.Type.TYPE_TEXT);
			request.setData(ByteString.copyFromUtf8(mClipboardData));
			// Clearing after building means the same text is never sent twice, and the next
			// hasDataToSend call waits for a new change.
			mClipboardData = null;
			return request.build().toByteArray();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.lorvetra.andy.zmqbaseservice.ZmqReqService#hasDataToSend()
	 */
	@Override
	protected boolean hasDataToSend() {
		// Pending text is returned at once. Otherwise this blocks until the clipboard listener
		// notifies, then returns false, so the caller must ask again to see the new text.
		synchronized(mClipboardChangedLock) {
			if (null != mClipboardData) {
				return true;
			}
			try {
				mClipboardChangedLock.wait();
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and false is still returned.
				Log.e(TAG, e.getMessage());
			}
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.lorvetra.andy.zmqbaseservice.ZmqReqService#sendFlags()
	 */
	@Override
	protected int sendFlags() {
		return ZMQ.NOBLOCK;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.lorvetra.andy.zmqbaseservice.ZmqReqService#onReceive(byte[])
	 */
	@Override
	protected void onReceive(byte[] data) throws MalformedDataException {
		try {
			Input.ClipboardReply reply = Input.ClipboardReply.parseFrom(data);
			// A non-OK reply is only logged, and the text is not resent.
			if (reply.getType() != Input.ClipboardReply.Type.OK) {
				Log.e(TAG, "Received error status");
			}
		} catch (InvalidProtocolBufferException e) {
			throw new MalformedDataException("Unable to build ClipboardReply from received data!");			
		}
	}
}

/*
 * Runs ClipboardReceiver and ClipboardSender under Robolectric against JeroMQ peers on loopback
 * TCP, passing each its endpoint under the "clipboard" extra. Each test checks a valid exchange,
 * then a malformed message that must be logged under the worker's tag without breaking the loop,
 * and finally that destroy stops the worker thread, which is found by its name. logs and
 * assertWorkerEndsOnDestroy are the shared helpers.
 */
package org.lorvetra.andy.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.google.protobuf.ByteString;

import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvetra.andy.protobuf.Input;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/** The plain JeroMQ REQ and REP sockets here stand in for the desktop peer. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardServicesTest {
	/**
	 * Holds non-ASCII characters, so both tests cover UTF-8 encoding through the protobuf bytes
	 * and the clipboard.
	 */
	private static final String TEXT = "Grüße, 世界";

	private final ClipboardManager mClipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.CLIPBOARD_SERVICE);

	@Test
	public void receiverPutsPeerTextOnClipboard() throws Exception {
		String endpoint;
		// Port 0 lets the OS pick a free port, say 45123, which is read and released before the
		// service binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			endpoint = "tcp://127.0.0.1:" + free.getLocalPort();
		}
		ServiceController<ClipboardReceiver> service = Robolectric.buildService(ClipboardReceiver.class,
				new Intent().putExtra("clipboard", endpoint)).create().startCommand(0, 1);
		try (ZContext context = new ZContext()) {
			ZMQ.Socket peer = context.createSocket(SocketType.REQ);
			// A 10 second receive timeout makes recv return null rather than hang if the service
			// never replies.
			peer.setReceiveTimeOut(10000);
			peer.connect(endpoint);
			peer.send(Input.ClipboardRequest.newBuilder().setType(Input.ClipboardRequest.Type.TYPE_TEXT)
					.setData(ByteString.copyFromUtf8(TEXT)).build().toByteArray());
			assertEquals(Input.ClipboardReply.Type.OK, Input.ClipboardReply.parseFrom(peer.recv()).getType());
			assertEquals(TEXT, mClipboard.getPrimaryClip().getItemAt(0).getText().toString());

			// Bytes that do not parse as a ClipboardRequest must still get an OK reply, leave the
			// clipboard as it was, and be logged.
			peer.send("no request");
			assertEquals(Input.ClipboardReply.Type.OK, Input.ClipboardReply.parseFrom(peer.recv()).getType());
			assertEquals(TEXT, mClipboard.getPrimaryClip().getItemAt(0).getText().toString());
			assertTrue(logs("ClipboardOutService").contains("Unable to build ClipboardRequest from received data."));
		}
		assertWorkerEndsOnDestroy(service, "ClipboardOutService");
	}

	@Test
	public void senderSendsEachPlainTextClipToPeer() throws Exception {
		try (ZContext context = new ZContext()) {
			ZMQ.Socket peer = context.createSocket(SocketType.REP);
			peer.setReceiveTimeOut(10000);
			String endpoint = "tcp://127.0.0.1:" + peer.bindToRandomPort("tcp://127.0.0.1");
			ServiceController<ClipboardSender> service = Robolectric.buildService(ClipboardSender.class,
					new Intent().putExtra("clipboard", endpoint)).create().startCommand(0, 1);

			mClipboard.setPrimaryClip(ClipData.newPlainText("text", TEXT));
			Input.ClipboardRequest request = Input.ClipboardRequest.parseFrom(peer.recv());
			assertEquals(Input.ClipboardRequest.Type.TYPE_TEXT, request.getType());
			assertEquals(ByteString.copyFromUtf8(TEXT), request.getData());
			peer.send(Input.ClipboardReply.newBuilder().setType(Input.ClipboardReply.Type.ERROR).build().toByteArray());

			mClipboard.setPrimaryClip(ClipData.newPlainText("text", "second"));
			peer.recv();
			// An unparsable reply must be logged without stopping the worker, which the third clip
			// then shows.
			peer.send("no reply");
			// The next clip goes out only once the worker has handled that reply.
			mClipboard.setPrimaryClip(ClipData.newPlainText("text", "third"));
			assertEquals("third", Input.ClipboardRequest.parseFrom(peer.recv()).getData().toStringUtf8());
			// The first reply's ERROR status and the unparsable reply each leave one log line, in
			// that order.
			assertEquals(List.of("Received error status", "Unable to build ClipboardReply from received data!"),
					logs("ClipboardInService"));
			peer.send(Input.ClipboardReply.newBuilder().setType(Input.ClipboardReply.Type.OK).build().toByteArray());

			mClipboard.setPrimaryClip(ClipData.newHtmlText("html", TEXT, "<b>" + TEXT + "</b>"));
			peer.setReceiveTimeOut(1000);
			// An HTML clip must not be sent, so recv with a one second timeout has to return null.
			assertNull(peer.recv());
			assertWorkerEndsOnDestroy(service, "ClipboardInService");
		}
	}

	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private static void assertWorkerEndsOnDestroy(ServiceController<?> service, String name) {
		// The worker thread carries the service's tag as its name, which is how it is found here.
		Thread worker = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().equals(name)).findFirst().get();
		service.destroy();
		// isAlive can be checked at once because onDestroy joins the worker before returning.
		assertFalse(worker.isAlive());
	}
}

/*
 * Tests two-player Bluetooth through request 39, where -1 asks to turn Bluetooth on, 1 hosts, 2
 * joins and -2 disconnects, and tests the packet format on the connection. Robolectric's shadow
 * adapter, server socket and sockets let the test connect a paired device, feed bytes in and read
 * what was written. Each packet carries a three-byte sum of its data ahead of the data. Frames
 * send the queued outgoing packets with their sums, and received chunks are joined back into
 * packets, with any packet whose sum is wrong dropped.
 */
package com.LorraLor.BlastZone2;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class TwoPlayerTest {

	private BlastZone2Activity activity;
	private BlastZone2Renderer renderer;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

	@Before
	public void start() throws Exception {
		activity = Play.Start().get();
		renderer = activity.mGLView.mRenderer;
		Play.Frames(renderer, 5);
	}

	@Test
	public void request39AsksForBluetoothHostsJoinsAndDisconnects() throws Exception {
		shadowOf(adapter).setEnabled(false);
		Request(-1);
		// With Bluetooth off, request -1 must start the enable-request activity.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

		shadowOf(adapter).setEnabled(true);
		BluetoothSocket hosted = Host();
		assertTrue(hosted.isConnected());

		shadowOf(adapter).setBondedDevices(Collections.singleton(other));
		Request(2);
		// Joining connects on a new thread, so the test waits until gameSocket is a different
		// socket and is connected.
		Play.Await(() -> Connected() != null && Connected() != hosted && Connected().isConnected());
		assertTrue(Connected().isConnected());

		BluetoothSocket joined = Connected();
		Request(-2);
		// Request -2 closes the joined socket and clears gameSocket within the same frame.
		assertNull(Connected());
		assertFalse(joined.isConnected());
	}

	@Test
	public void aDisconnectCancelsAJoinStillConnecting() throws Exception {
		shadowOf(adapter).setBondedDevices(Collections.singleton(other));
		BluetoothSocket joining = other.createRfcommSocketToServiceRecord(null);
		// Blocking connect keeps the join thread waiting, so the disconnect below arrives while it
		// is still connecting.
		shadowOf(joining).blockConnect();
		Request(2);
		// The thread is saved before the disconnect, because Disconnect sets gameThread to null.
		Thread finding = ReflectionHelpers.getField(activity, "gameThread");
		Request(-2);
		// The join thread must finish, and the socket it was connecting must end up closed with
		// gameSocket left null.
		finding.join(10000);
		assertNull(Connected());
		assertFalse(joining.isConnected());
	}

	@Test
	public void packetsGoOutWithTheirChecksumAndComeInWholeOrNotAtAll() throws Exception {
		// Host returns the socket the activity writes to, and its output sink holds those bytes.
		InputStream sent = shadowOf(Host()).getOutputStreamSink();
		BlastZone2Lib.outgoing.add("ab!!!".getBytes());
		BlastZone2Lib.outgoing.add("cd!!!".getBytes());
		Play.Frames(renderer, 1);
		byte[] both = new byte[16];
		// Each 5-byte packet gains 3 checksum bytes, giving 16 bytes written in queue order.
		assertEquals(16, sent.available());
		sent.read(both);
		assertArrayEquals(Join(Packet("ab!!!"), Packet("cd!!!")), both);

		// Two packets split across two reads, then a corrupt packet before a good one
		byte[] two = Join(Packet("ef!!!"), Packet("gh!!!"));
		// The first read ends 3 bytes into the second packet (8 + 3), so those bytes must wait for
		// the remaining 5.
		Receive(Arrays.copyOfRange(two, 0, 11));
		Receive(Arrays.copyOfRange(two, 11, 16));
		byte[] corrupt = Packet("ij!!!");
		// Raising the sum's low byte makes it disagree with the data, so ij is dropped while kl
		// from the same read still arrives.
		corrupt[2]++;
		Receive(Join(corrupt, Packet("kl!!!")));
		// Bytes above 127 make the sum negative
		Receive(Packet("\u00c8\u00c8\u00c8!!!"));
		assertEquals(Arrays.asList("ef!!!", "gh!!!", "kl!!!", "\u00c8\u00c8\u00c8!!!"), BlastZone2Lib.received.stream().map(b -> new String(b, ISO_8859_1)).toList());
	}

	private void Request(int request) throws Exception {
		BlastZone2Lib.requests[39] = request;
		Play.Frames(renderer, 1);
	}

	private BluetoothSocket Connected() {
		return ReflectionHelpers.getField(activity, "gameSocket");
	}

	// Hosts a game that the other device joins
	private BluetoothSocket Host() throws Exception {
		Request(1);
		// serverSocket is set on the finding thread before accept, so the test waits for it first.
		Play.Await(() -> ReflectionHelpers.getField(activity, "serverSocket") != null);
		// deviceConnected makes accept return a socket, and ReadGame then keeps it as gameSocket.
		BluetoothSocket socket = shadowOf(ReflectionHelpers.<BluetoothServerSocket>getField(activity, "serverSocket")).deviceConnected(other);
		Play.Await(() -> Connected() == socket);
		return socket;
	}

	// One read of the socket, then a frame
	private void Receive(byte[] chunk) throws Exception {
		// The bytes written to the feeder arrive as one read, and recvQueue holds them until the
		// next frame takes them.
		shadowOf(Connected()).getInputStreamFeeder().write(chunk);
		Play.Await(() -> !ReflectionHelpers.<Queue<?>>getField(activity, "recvQueue").isEmpty());
		Play.Frames(renderer, 1);
	}

	// Data behind its checksum: the sum of its bytes in three bytes, high first
	private static byte[] Packet(String data) {
		// Bytes are summed as signed values: "ab!!!" gives 97 + 98 + 3 × 33 = 294, sent as 00 01
		// 26, and three 0xC8 bytes with "!!!" give 3 × -56 + 99 = -69, sent as FF FF BB.
		int sum = 0;
		for(byte b : data.getBytes(ISO_8859_1))
			sum += b;
		return Join(new byte[]{(byte)(sum >> 16), (byte)(sum >> 8), (byte)sum}, data.getBytes(ISO_8859_1));
	}

	private static byte[] Join(byte[] first, byte[] second) {
		byte[] joined = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}
}

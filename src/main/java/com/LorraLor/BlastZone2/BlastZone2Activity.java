package com.LorraLor.BlastZone2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hosts the GL view and does for it what needs the platform: sounds, the soft keyboard and the
 * Bluetooth link. Finding a game, keeping a socket and disconnecting all take this object's lock.
 */
public class BlastZone2Activity extends Activity {

	// Two player games find each other under this service record
	private static final UUID GAME_UUID = UUID.fromString("5b1a2f7e-0b2a-4c5e-8d3f-b1a52020b172");

	BlastZone2SurfaceView mGLView;

	// Bluetooth connection and the chunks received on it, waiting for the renderer
	private volatile BluetoothServerSocket serverSocket = null;
	/**
	 * Volatile because sendMessage reads it without taking the lock.
	 */
	private volatile BluetoothSocket gameSocket = null;
	/**
	 * The one thread allowed to keep a socket. Keep checks against it, so replacing or clearing it
	 * retires any older finding thread.
	 */
	private Thread gameThread = null;
	/**
	 * Filled by the game thread and polled by the renderer. Chunk edges follow the stream's reads,
	 * not packet edges.
	 */
	private final ConcurrentLinkedQueue<byte[]> recvQueue = new ConcurrentLinkedQueue<byte[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The demo edition is the .lite package
		mGLView = new BlastZone2SurfaceView(this, getPackageName().endsWith(".lite"));
		mGLView.SetGenericGamepad(true);
		setContentView(mGLView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}


	// Sound effects (soundIDs[1..30]), the music player and the audio manager, handed over to the renderer
	public void LoadSounds(boolean minimal) {
		// At most 8 effects sound at once.
		SoundPool soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		// Slot 0 stays unused, so sound n is soundIDs[n] for n from 1 to 30.
		int[] soundIDs = new int[31];
		for(int i=1; i<=30; i++)
			soundIDs[i] = soundPool.load(this, getResources().getIdentifier("sound" + i, "raw", getPackageName()), 1);
		mGLView.PassInAudioManager((AudioManager) getSystemService(Context.AUDIO_SERVICE), soundPool, soundIDs, new MediaPlayer());
	}


	// Keyboard for the console, asked for from the update thread
	public void showSoftKeyboard() {
		runOnUiThread(new Runnable() {
			public void run() {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mGLView, InputMethodManager.SHOW_FORCED);
			}
		});
	}

	public void hideSoftKeyboard() {
		runOnUiThread(new Runnable() {
			public void run() {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mGLView.getWindowToken(), 0);
			}
		});
	}


	/**
	 * Two players over Bluetooth
	 */
	public void PrepareForMultiplayer() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter != null && !adapter.isEnabled())
			startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	}

	// 1 hosts a game and waits for one player, 2 joins the first paired device that takes the game
	public synchronized void FindGame(final int mode) {
		// Ends any earlier game first and clears gameThread, so an older thread still finding a
		// game closes whatever it opens.
		Disconnect();
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter == null)
			return;
		// gameThread is set under the lock before start, and Keep takes the same lock, so the new
		// thread always finds itself current.
		gameThread = new Thread(new Runnable() {
			public void run() {
				try {
					if(mode == 1){
						BluetoothServerSocket server = adapter.listenUsingRfcommWithServiceRecord("BlastZone2", GAME_UUID);
						// Published so that Disconnect can close it, which makes the blocked
						// accept throw and ends the thread.
						serverSocket = server;
						BluetoothSocket socket = server.accept();
						// One player only: no further joins are accepted.
						server.close();
						ReadGame(socket);
					}
					else{
						// Paired devices are tried in turn, and one that refuses is closed before
						// the next is tried. If none takes the game, the thread ends unconnected.
						for(BluetoothDevice device : adapter.getBondedDevices()){
							BluetoothSocket socket = device.createRfcommSocketToServiceRecord(GAME_UUID);
							// Kept while it connects, so that a disconnect also cancels the connection being made
							if(!Keep(socket))
								return;
							try {
								socket.connect();
							} catch (IOException e) {
								Drop(socket);
								continue;
							}
							ReadGame(socket);
							return;
						}
					}
				} catch (IOException e) {
					Log.d("bz2java", "Bluetooth connection closed");
				}
			}
		});
		gameThread.start();
	}

	// Queues what arrives on the connected socket until it closes
	private void ReadGame(BluetoothSocket socket) throws IOException {
		// A hosted socket is not kept until here. A joined one is kept a second time, which
		// changes nothing.
		if(!Keep(socket))
			return;
		try {
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[1024];
			int read;
			// read gives -1 at the end of the stream. The buffer is reused, so each chunk is
			// copied.
			while((read = in.read(buffer)) > 0)
				recvQueue.add(Arrays.copyOf(buffer, read));
		} finally {
			// Runs on a read error too, so the socket never outlives its thread.
			Drop(socket);
		}
	}

	// The socket becomes the game's connection only while its thread is still the one finding the game, else it closes
	private synchronized boolean Keep(BluetoothSocket socket) throws IOException {
		if(gameThread != Thread.currentThread()){
			socket.close();
			return false;
		}
		gameSocket = socket;
		return true;
	}

	// Closes a connection that is over, and sends no more to it
	private synchronized void Drop(BluetoothSocket socket) throws IOException {
		// A thread that ends late clears the slot only if it still holds its own socket, never a
		// newer one.
		if(gameSocket == socket)
			gameSocket = null;
		socket.close();
	}

	/**
	 * Closing the sockets is what wakes a thread blocked in accept, connect or read. Clearing
	 * gameThread makes that thread close anything it opens afterwards. Chunks queued from the old
	 * link are dropped.
	 */
	public synchronized void Disconnect() {
		try {
			if(serverSocket != null)
				serverSocket.close();
			if(gameSocket != null)
				gameSocket.close();
		} catch (IOException e) {
			Log.d("bz2java", "Bluetooth close error!");
		}
		serverSocket = null;
		gameSocket = null;
		if(gameThread != null)
			gameThread.interrupt();
		gameThread = null;
		recvQueue.clear();
	}

	public void sendMessage(byte[] message) {
		// Read once, so a Drop between the check and the write cannot null it. On a write error
		// the message is lost.
		BluetoothSocket socket = gameSocket;
		if(socket == null)
			return;
		try {
			socket.getOutputStream().write(message);
		} catch (IOException e) {
			Log.d("bz2java", "Bluetooth send error!");
		}
	}

	/**
	 * Null when nothing is queued.
	 */
	public byte[] GetQueuedRecvPacket() {
		return recvQueue.poll();
	}
}

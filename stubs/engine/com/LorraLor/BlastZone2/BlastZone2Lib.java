/*
 * Engine stand-in. BlastZone2Lib is the bridge to the game's native C++ engine, which is not part of
 * these sources and is not rebuilt. This plain stand-in only lets the Java side run: its public static
 * fields record what the Java side handed over and hold what the engine is to ask for next.
 */
package com.LorraLor.BlastZone2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BlastZone2Lib {

	// What the engine asks for next: 1..33 sounds and music, 34/35 effect/music volume, 36 leaderboard,
	// 37 score (-1 fetches the board), 38 minimize, 39 Bluetooth, 40 frame rate cap, 41 keyboard, 42 frame timing
	public static final int[] requests = new int[43];
	static { requests[36] = requests[37] = -1; }

	// Outgoing two player packets the engine has waiting
	public static final Queue<byte[]> outgoing = new ConcurrentLinkedQueue<byte[]>();

	// Name the engine submits scores under
	public static String lbName = "Player";

	// What the Java side handed over
	public static volatile int[] textures = null;
	public static volatile int surfaces = 0, width = 0, height = 0, steps = 0, frames = 0, explosions = 0, pauses = 0, gamepads = -1;
	public static volatile String uploadReturn = null, getReturn = null, consoleLine = null;
	public static final StringBuilder console = new StringBuilder();
	public static final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

	public static void createdNewSurface(int[] jTextures) {
		textures = jTextures.clone();
		surfaces++;
	}

	public static void init(int w, int h) {
		width = w;
		height = h;
	}

	public static synchronized int[] step(float timeScale, float[] touchX, float[] touchY, boolean[] touchesActive,
			int[] gamepadInfo, int[] gamepadInfo2, float[] threadTimes) {
		steps++;
		int[] flags = requests.clone();
		// One-shot requests go out with this step, the settings 34, 35, 40 and 42 stay
		for(int i=1; i<=41; i++){
			if(i != 34 && i != 35 && i != 40)
				requests[i] = (i == 36 || i == 37) ? -1 : 0;
		}
		return flags;
	}

	public static void renderFrame(float timeScale) {
		frames++;
	}

	public static void explosionUpdate(float timeScale) {
		explosions++;
	}

	public static void onPause() {
		pauses++;
	}

	public static void setGamepad(int found) {
		gamepads = found;
	}

	// Hands out one queued packet a call, marked 'S' when more follow, and "no" when none are left
	public static byte[] getMultiPacket(float timeScale) {
		byte[] packet = outgoing.poll();
		if(packet == null)
			return new byte[]{110, 111};
		if(outgoing.isEmpty())
			return packet;
		byte[] marked = new byte[packet.length + 1];
		marked[0] = 83;
		System.arraycopy(packet, 0, marked, 1, packet.length);
		return marked;
	}

	public static void parsePacket(byte[] packet, int length) {
		received.add(Arrays.copyOf(packet, length));
	}

	public static String getLBname() {
		return lbName;
	}

	public static void LBuploadReturn(String reply) {
		uploadReturn = reply;
	}

	public static void LBgetReturn(String reply) {
		getReturn = reply;
	}

	// The console edits one line
	public static synchronized void sendConsoleKey(char key) {
		console.append(key);
	}

	public static synchronized void sendConsoleBackspace() {
		if(console.length() > 0)
			console.setLength(console.length() - 1);
	}

	public static synchronized void completeConsole() {
		consoleLine = console.toString();
		console.setLength(0);
	}

	public static synchronized void closeConsole() {
		console.setLength(0);
	}
}

package com.LorraLor.BlastZone2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Future;

// The start: Robolectric hosts the activity, and this class plays the part of GLSurfaceView's GL thread,
// which Robolectric does not run: surface created, surface changed, then frames
@RunWith(RobolectricTestRunner.class)
public class Play {

	// Launches the activity and hands its renderer a 1280x720 surface
	static BlastZone2Activity Start() {
		ClearEngine();
		BlastZone2Activity activity = Robolectric.buildActivity(BlastZone2Activity.class).setup().get();
		activity.mGLView.mRenderer.onSurfaceCreated(null, null);
		activity.mGLView.mRenderer.onSurfaceChanged(null, 1280, 720);
		return activity;
	}

	// Draws frames, each followed by its update threads
	static void Frames(BlastZone2Renderer renderer, int count) throws Exception {
		for(int i=0; i<count; i++){
			renderer.onDrawFrame(null);
			for(Future<?> update : Arrays.asList(renderer.mainUpdateFuture, renderer.btSendPacketFuture, renderer.btRecvPacketFuture, renderer.particleFuture))
				if(update != null)
					update.get();
		}
	}

	// The engine stand-in's records start empty for each run
	static void ClearEngine() {
		Arrays.fill(BlastZone2Lib.requests, 0);
		BlastZone2Lib.requests[36] = BlastZone2Lib.requests[37] = -1;
		BlastZone2Lib.outgoing.clear();
		BlastZone2Lib.received.clear();
		BlastZone2Lib.console.setLength(0);
		BlastZone2Lib.textures = null;
		BlastZone2Lib.surfaces = BlastZone2Lib.width = BlastZone2Lib.height = BlastZone2Lib.steps = BlastZone2Lib.frames = 0;
		BlastZone2Lib.explosions = BlastZone2Lib.pauses = 0;
		BlastZone2Lib.gamepads = -1;
		BlastZone2Lib.uploadReturn = BlastZone2Lib.getReturn = BlastZone2Lib.consoleLine = null;
	}

	@Test
	public void play() throws Exception {
		BlastZone2Activity activity = Start();
		Frames(activity.mGLView.mRenderer, 60);
		int filled = 0;
		for(int texture : BlastZone2Lib.textures)
			if(texture != 0)
				filled++;
		java.lang.reflect.Field sounds = BlastZone2Renderer.class.getDeclaredField("SoundsLoaded");
		sounds.setAccessible(true);
		System.out.println("BlastZone2 started: " + filled + " textures handed to the engine, init " + BlastZone2Lib.width + "x"
				+ BlastZone2Lib.height + ", " + BlastZone2Lib.frames + " frames rendered, sounds " + (sounds.getBoolean(activity.mGLView.mRenderer) ? "loaded" : "missing"));
	}
}

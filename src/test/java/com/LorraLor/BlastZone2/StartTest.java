package com.LorraLor.BlastZone2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void titleFirstThenTheFullSetAndSoundsAfterTheFifthFrame() throws Exception {
		BlastZone2Renderer renderer = Play.Start().get().mGLView.mRenderer;
		// After surface creation alone, only the title in slot 23 has a texture.
		int title = BlastZone2Lib.textures[23];
		assertTrue(title != 0);
		assertEquals(1, Names(BlastZone2Lib.textures).size());
		assertEquals(1280, BlastZone2Lib.width);
		assertEquals(720, BlastZone2Lib.height);

		Play.Frames(renderer, 4);
		assertEquals(1, BlastZone2Lib.surfaces);
		// Four frames in, neither the full set nor the sounds are loaded yet.
		assertFalse(ReflectionHelpers.<Boolean>getField(renderer, "SoundsLoaded"));

		// Every slot of the full edition gets a texture of its own, drawables and ETC1 chains alike; the title stays
		Play.Frames(renderer, 1);
		assertEquals(2, BlastZone2Lib.surfaces);
		// 120 slots, less the empty 51 to 53, gives 117 distinct names.
		assertEquals(117, Names(BlastZone2Lib.textures).size());
		assertEquals(title, BlastZone2Lib.textures[23]);
		assertEquals(0, BlastZone2Lib.textures[51] + BlastZone2Lib.textures[52] + BlastZone2Lib.textures[53]);
		assertTrue(ReflectionHelpers.<Boolean>getField(renderer, "SoundsLoaded"));

		// A surface re-created after the first load (a lost GL context) gets the full set again
		renderer.onSurfaceCreated(null, null);
		assertEquals(3, BlastZone2Lib.surfaces);
		assertEquals(117, Names(BlastZone2Lib.textures).size());
	}

	static Set<Integer> Names(int[] textures) {
		Set<Integer> names = new HashSet<Integer>();
		for(int texture : textures)
			if(texture != 0)
				names.add(texture);
		return names;
	}
}

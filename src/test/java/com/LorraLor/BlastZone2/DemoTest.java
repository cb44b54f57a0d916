/*
 * Runs the activity under the lite manifest and resource package and checks which texture slots
 * hold a name after five frames. The custom runner replaces Robolectric's build properties, so
 * getPackageName ends in .lite and onCreate builds the view in demo mode.
 */
package com.LorraLor.BlastZone2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

// The demo edition: the same activity in the .lite package, from the build's second resource package
@RunWith(DemoTest.LiteRunner.class)
public class DemoTest {

	public static class LiteRunner extends RobolectricTestRunner {
		public LiteRunner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected Properties getBuildSystemApiProperties() {
			Properties properties = new Properties();
			// Both paths are relative, so they resolve against the directory the tests run from.
			properties.setProperty("android_merged_manifest", "src/lite/AndroidManifest.xml");
			properties.setProperty("android_resource_apk", "target/blastzone2-lite.ap_");
			return properties;
		}
	}

	@Test
	public void theLitePackageLoadsTheTeaserScreensAndNoneOfTheFullOnlyTextures() throws Exception {
		BlastZone2Activity activity = Play.Start().get();
		assertEquals("com.LorraLor.BlastZone2.lite", activity.getPackageName());
		Play.Frames(activity.mGLView.mRenderer, 5);
		// The three teaser slots must be filled, and the thirteen slots listed next must stay 0.
		for(int slot : new int[]{51, 52, 53})
			assertTrue(BlastZone2Lib.textures[slot] != 0);
		for(int slot : new int[]{2, 26, 61, 62, 63, 64, 66, 67, 68, 69, 71, 73, 114})
			assertEquals(0, BlastZone2Lib.textures[slot]);
		// There must be 107 distinct nonzero names, written as 120 less the thirteen empty slots.
		assertEquals(120 - 13, StartTest.Names(BlastZone2Lib.textures).size());
	}
}

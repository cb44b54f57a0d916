/*
 * Drives sound through engine request slots once loading has finished at the fifth frame. It
 * covers one-shot effects, a random opening for request 13, a charge sound whose id is kept in
 * chargeIDs until it is stopped, music chosen through request 35, and no playback when the music
 * stream volume is 0.
 */
package com.LorraLor.BlastZone2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	@Test
	public void effectsPlayOnceChargeStopsMusicFollowsItsRequestAndVolume() throws Exception {
		// Music data sources are named by their offset in the resource package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every media source reports a duration of 1000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		BlastZone2Activity activity = Play.Start().get();
		BlastZone2Renderer renderer = activity.mGLView.mRenderer;
		Play.Frames(renderer, 5);
		// The renderer's sound pool, music player and charge list are private, so they are read by
		// reflection.
		ShadowSoundPool sounds = shadowOf(ReflectionHelpers.<SoundPool>getField(renderer, "soundPool"));
		MediaPlayer music = ReflectionHelpers.getField(renderer, "mediaPlayer");
		List<Integer> charges = ReflectionHelpers.getField(renderer, "chargeIDs");
		AudioManager audio = activity.getSystemService(AudioManager.class);
		// The music stream is set to full volume so that effects play; the last step sets it to 0.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

		BlastZone2Lib.requests[34] = 10;
		BlastZone2Lib.requests[3] = 1;
		Play.Frames(renderer, 2);
		// A one-shot effect plays exactly once over the two frames.
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.sound3).size());

		// 13 plays one of its three openings
		BlastZone2Lib.requests[13] = 1;
		Play.Frames(renderer, 1);
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.sound13).size() + sounds.getResourcePlaybacks(R.raw.sound27).size()
				+ sounds.getResourcePlaybacks(R.raw.sound28).size());

		BlastZone2Lib.requests[15] = 1;
		Play.Frames(renderer, 1);
		assertTrue(sounds.wasResourcePlayed(R.raw.sound15));
		assertEquals(1, charges.size());
		// Setting -1 on request 15 stops the charge and removes its id from the list.
		BlastZone2Lib.requests[15] = -1;
		Play.Frames(renderer, 1);
		assertEquals(0, charges.size());

		BlastZone2Lib.requests[35] = 5;
		BlastZone2Lib.requests[29] = 1;
		Play.Frames(renderer, 1);
		// With 35 at 5 and 29 set, bz2area2.ogg is loaded and plays with its left volume at 0.5.
		assertEquals(DataSource.toDataSource("asset@" + activity.getAssets().openFd("bz2area2.ogg").getStartOffset()), shadowOf(music).getDataSource());
		assertTrue(music.isPlaying());
		assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0.001f);
		BlastZone2Lib.requests[35] = 0;
		Play.Frames(renderer, 1);
		assertFalse(music.isPlaying());

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		sounds.clearPlayed();
		BlastZone2Lib.requests[4] = 1;
		Play.Frames(renderer, 1);
		// With the stream volume at 0, a requested effect is not played at all.
		assertFalse(sounds.wasResourcePlayed(R.raw.sound4));
	}
}

/*
 * Drives a native game engine from a GLSurfaceView renderer. It loads GL textures and hands their
 * names to the native library, turns frame time into a scale where 1.0 is one 60 Hz frame, and
 * each frame runs four update jobs: game step, packet send, packet receive and particles. These
 * jobs run inline on one core, or on a small executor pool when there are more. The int array
 * returned by the native step is the shared state that drives sounds, music, leaderboard requests,
 * activity actions, the frame cap and timing. PassInContext must run before the surface exists,
 * because texture loading and the frame cap read what it sets up.
 */
package com.LorraLor.BlastZone2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements GLSurfaceView.Renderer, so the three override callbacks run on the GL thread. onPause
 * and onResume are ordinary methods the owning activity must call itself. On more than one core
 * the update jobs run on pool threads alongside this thread.
 */
public class BlastZone2Renderer implements GLSurfaceView.Renderer {

	/**
	 * Set by onPause and cleared by onResume; while true onDrawFrame returns at once, so neither
	 * rendering nor any update job runs.
	 */
	private boolean isPaused = false;
	/**
	 * Set on every PassInContext call; it adds the lite suffix to the package used for drawable
	 * lookups and leaves the full-version-only texture slots unloaded.
	 */
	private boolean DemoVersion = false;
	/**
	 * Stored only on the first PassInContext call; it is cast to BlastZone2Activity for sound
	 * loading, bluetooth, keyboard and task calls, so it must be that activity.
	 */
	private Context MainContext = null;
	/**
	 * Used only to read the device music stream volume and its maximum.
	 */
	private AudioManager audioManager = null;
	/**
	 * Stays false until SoundsAreReady runs; UpdateSounds neither plays nor clears anything before
	 * then.
	 */
	private boolean SoundsLoaded = false;
	/**
	 * GL texture names by slot, handed whole to the native createdNewSurface; a slot that a
	 * version skips is never assigned, so it keeps 0.
	 */
	private int[] jTextures;
	/**
	 * Length of jTextures; the full load writes slots 0 to 119.
	 */
	private int jTotalTextures = 120;
	
	// Time elapsed noramlization vars
	private long PrevTime = System.nanoTime();
	/**
	 * Nanoseconds between the last two CalculateTimeScale calls; PrevTime holds the earlier
	 * timestamp.
	 */
	private long DeltaTime = 0;
	private long CurTime = 0;
	/**
	 * Frame-time multiplier where 1.0 is one 60 Hz frame; it goes to the native step, render,
	 * particle and packet calls and also drives cpuCheckTimer.
	 */
	private float TimeScale = 1.0f;
	/**
	 * Timestamp taken at the end of the previous onDrawFrame, after its sleep, so the frame cap
	 * measures whole frames.
	 */
	private long PrevTimeNano = System.nanoTime();
	
	// Inputs received by C++ every frame
	public float[] touchArrayX = null;
	/**
	 * Ten touch slots per array, allocated in PassInContext and passed by reference to the native
	 * step on every update.
	 */
	public float[] touchArrayY = null;
	public boolean[] touchesActive = null;
	public int TotalTouches = 0;
	/**
	 * Eighteen ints per array, also passed by reference to each step call.
	 */
	public int[] gamepadInfo = null;
	public int[] gamepadInfo2 = null;
	
	// Thread CPU times array
	private float[] threadTimes = null;
	
	// Frame Rate Test variables
	private int enableFrameRate = 0;
	/**
	 * Each times array is a ring buffer of averagedFrames millisecond samples with its own slot
	 * index. Each average lands in threadTimes: 0 whole frame, 1 render, 2 game step, 3 particles,
	 * 4 packet send, 5 packet receive.
	 */
	private float[] updateTimes = null;
	private int updateTimeSlot = 0;
	private float[] particleTimes = null;
	private int particleTimeSlot = 0;
	private float[] renderTimes = null;
	private int renderTimeSlot = 0;
	private float[] drawframeTimes = null;
	private int drawframeTimeSlot = 0;
	private float[] btsendTimes = null;
	private int btsendTimeSlot = 0;
	private float[] btrecvTimes = null;
	private int btrecvTimeSlot = 0;

	// Local holder vars for media players and music track selection
	private MediaPlayer mediaPlayer = null;
	/**
	 * SoundPool and its ids come from SoundsAreReady; soundIDs is indexed by sound flag number,
	 * and entries 27 to 30 serve as alternates for flags 13 and 25.
	 */
	private SoundPool soundPool = null;
	private int[] soundIDs = null;
	/**
	 * Flag array returned by the native step. PassInContext creates a 43-entry placeholder so
	 * onDrawFrame can read entry 40 before any step result exists. Entries 1 to 26 request sounds,
	 * 27 to 33 music tracks, and 34 and 35 hold volumes. Entries 36 to 42 carry leaderboard, task,
	 * bluetooth, frame cap, keyboard and timing requests.
	 */
	private int[] jSoundFlags = null;
	/**
	 * Volume settings read from entries 35 and 34, on a 0 to 10 scale.
	 */
	private int MusicVol = 0;
	private int SoundVol = 0;
	/**
	 * True once a track start was attempted; while false and music volume is above 0, UpdateSounds
	 * requests the menu track.
	 */
	private boolean MusicIsPlaying = false;
	/**
	 * Last music volume given to the player, so setVolume is called only when it changes or a new
	 * track starts.
	 */
	private float prevMusicVol = 0.0f;
	
	// Randomizer
	private Random randGen = new Random(19580427);
	
	// Special handling to load terrain textures while Pause Menu gets displayed
	private boolean loadedMinimal = false;
	/**
	 * Frames left before the full load. It starts at 5, so the first surface gets only the title
	 * texture and the jobs stop right after the step. Reaching 0 in onDrawFrame loads everything
	 * else.
	 */
	private int loadDelay = 5;
	
	// Charge sound effects ID's
	private ArrayList<Integer> chargeIDs = new ArrayList<Integer>();
	
	// Byte array used to store previous received data that had incomplete packets
	private byte[] remainingPacket = null; 
	
	// CPU multicore management thread pool and threads
	private ExecutorService updateThreadPool = null;
	/**
	 * Thread count of the current pool; it only grows, since onDrawFrame rebuilds the pool for a
	 * higher count and keeps it for a lower one.
	 */
	private int threadsInPool = 0;
	/**
	 * Jobs are built once and reused; on one core they run inline, otherwise they are submitted to
	 * the pool.
	 */
	private Runnable mainUpdateRunnable = new MainUpdate();
	private Runnable btSendPacketRunnable = new BtSendPacket();
	private Runnable btRecvPacketRunnable = new BtRecvPacket();
	private Runnable particleUpdateRunnable = new ParticleUpdate();
	/**
	 * Last submission of each job; a job is submitted again only when this is null or done, so a
	 * slow job never has two runs queued.
	 */
	Future<?> mainUpdateFuture = null;
	Future<?> btSendPacketFuture = null;
	Future<?> btRecvPacketFuture = null;
	Future<?> particleFuture = null;

	// Core environment time variables
	private int timeScaleSlot = 0;
	/**
	 * Length of every ring buffer, including timeScaleHistory.
	 */
	private int averagedFrames = 8;
	private float[] timeScaleHistory = null;
	/**
	 * Counts down by TimeScale each frame; the reset value 300 is about five seconds at 60 Hz, and
	 * its start value 0 makes the first frame read the core count.
	 */
	private float cpuCheckTimer = 0.0f;
	/**
	 * Core count read from the runtime; below 2 the jobs run inline on the GL thread.
	 */
	private int cpuCores = 1;
	 
	
	/**
	 * Only the first call stores the context and allocates the input, timing and flag arrays; any
	 * later call changes just DemoVersion. It has to run before the surface is created, because
	 * texture loading reads the context and onDrawFrame reads the flag array.
	 */
	public void PassInContext(Context Con, boolean IsDemo){
		
		DemoVersion = IsDemo;
		
		if(MainContext == null){
			MainContext = Con;
			
			touchArrayX = new float[10];
			touchArrayY = new float[10];
			touchesActive = new boolean[10];
			gamepadInfo = new int[18];
			gamepadInfo2 = new int[18];
			 
			threadTimes = new float[6];
			updateTimes = new float[ averagedFrames ];
			renderTimes = new float[ averagedFrames ];
			drawframeTimes = new float[ averagedFrames ];
			particleTimes = new float[ averagedFrames ];
			btsendTimes = new float[ averagedFrames ];
			btrecvTimes = new float[ averagedFrames ];
			timeScaleHistory = new float[ averagedFrames ];
			for(int i=0; i<averagedFrames; i++){
				updateTimes[i] = 0.0f;
				renderTimes[i] = 0.0f;
				drawframeTimes[i] = 0.0f;
				particleTimes[i] = 0.0f;
				btsendTimes[i] = 0.0f;
				btrecvTimes[i] = 0.0f;
				// History starts at 1.0 rather than 0 so early averages are not pulled toward
				// zero: after one 2.0 sample the average is (2.0 + 7 × 1.0) / 8 = 1.125.
				timeScaleHistory[i] = 1.0f;
			}
			
			// Initial jSoundFlags creation 
			if(jSoundFlags == null)
				jSoundFlags = new int[43];
		}
		
	} // PassInContext
	
	
	/**
	 * Stores the audio objects once loading is done; SoundsLoaded is set last, after the
	 * references it guards.
	 */
	public void SoundsAreReady(AudioManager am, SoundPool sp, int[] ids, MediaPlayer mP){
		audioManager = am;
		soundIDs = ids;
		soundPool = sp;
		mediaPlayer = mP;
		SoundsLoaded = true;
	}

	
	/**
	 * While loadDelay is above 0 only the title texture is loaded, so the first frames come up
	 * quickly. A surface made after the full load gets every texture again. The native side then
	 * receives the array.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {

		// Load the title texture first, or all drawable textures again when the surface is re-created after the first load
		LoadTextures(loadDelay > 0);

		// Surface Created so Initialize C++ code
		BlastZone2Lib.createdNewSurface(jTextures);
	}
	

	/**
	 * Fills jTextures in a fixed slot order that the native side indexes into. Drawables go
	 * through loadTexture, which builds its own mip chain. For compressed raw resources, the level
	 * 0 call creates, binds and returns the texture, and each later call uploads a precomputed mip
	 * image into that bound texture and returns 0. So every mip call must directly follow its
	 * level 0 call. Minimal mode zeroes all slots and loads only slot 23.
	 */
	private void LoadTextures(boolean minimal) { 
		if(jTextures == null)
			jTextures = new int[jTotalTextures];
		
		// Pro or Lite version
		String packageName = "com.LorraLor.BlastZone2";
		// getIdentifier looks drawables up by name in this package, so the demo build finds its
		// resources under the lite package.
		if(DemoVersion)
			packageName += ".lite";
		
		// Load resource so we can find drawable texture identifiers
		Resources res = MainContext.getResources();

		// If only minimum textures to be loaded (ie Pause Menu)
		if(minimal){
			// Zeroing hides textures from any earlier load from the native side while only the
			// title exists.
			for(int i=0; i<jTotalTextures; i++)
				jTextures[i] = 0;
			jTextures[23] = loadTexture(res.getIdentifier("bz2title2", "drawable", packageName), true);
			// Tells the next full load that slot 23 already holds the title.
			loadedMinimal = true;
			return;
		}
		
		// Load all textures
		jTextures[0] = loadTexture(res.getIdentifier("star", "drawable", packageName), true);
		// Only this level 0 call's return is kept; the level 1 to 11 calls upload into the same
		// bound texture.
		jTextures[1] = loadCompressedTexture(res.openRawResource(R.raw.hills), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.hillsmip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.hillsmip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.hillsmip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.hillsmip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.hillsmip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.hillsmip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.hillsmip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.hillsmip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.hillsmip9), true, 9);
			loadCompressedTexture(res.openRawResource(R.raw.hillsmip10), true, 10);
			loadCompressedTexture(res.openRawResource(R.raw.hillsmip11), true, 11);
	// The demo build skips the marked blocks, so slots 2, 26, 61 to 64, 66 to 69, 71, 73 and 114
	// stay 0 there; it loads slots 51 to 53 instead.
	if(!DemoVersion){	
		jTextures[2] = loadCompressedTexture(res.openRawResource(R.raw.mountains), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.mountainsmip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.mountainsmip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.mountainsmip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.mountainsmip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.mountainsmip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.mountainsmip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.mountainsmip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.mountainsmip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.mountainsmip9), true, 9);
			loadCompressedTexture(res.openRawResource(R.raw.mountainsmip10), true, 10);
			loadCompressedTexture(res.openRawResource(R.raw.mountainsmip11), true, 11);
	}
		// Single drawables passed with linear true get a mip chain generated in loadTexture.
		jTextures[3] = loadTexture(res.getIdentifier("blue", "drawable", packageName), true);
		jTextures[4] = loadTexture(res.getIdentifier("white", "drawable", packageName), true);

		jTextures[5] = loadTexture(res.getIdentifier("orange", "drawable", packageName), true);
		jTextures[6] = loadTexture(res.getIdentifier("gray", "drawable", packageName), true);
		jTextures[7] = loadTexture(res.getIdentifier("yellow", "drawable", packageName), true);
		jTextures[8] = loadTexture(res.getIdentifier("lblue", "drawable", packageName), true);
		jTextures[9] = loadTexture(res.getIdentifier("brown", "drawable", packageName), true);
		jTextures[10] = loadTexture(res.getIdentifier("green", "drawable", packageName), true);
		jTextures[11] = loadTexture(res.getIdentifier("lgray", "drawable", packageName), true);
		jTextures[12] = loadTexture(res.getIdentifier("dgray", "drawable", packageName), true);
		jTextures[13] = loadTexture(res.getIdentifier("bz2title", "drawable", packageName), true);
		jTextures[14] = loadTexture(res.getIdentifier("particle", "drawable", packageName), true);
		
		jTextures[15] = loadCompressedTexture(res.openRawResource(R.raw.sky1), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.sky1mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.sky1mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.sky1mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.sky1mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.sky1mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.sky1mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.sky1mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.sky1mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.sky1mip9), true, 9);
			loadCompressedTexture(res.openRawResource(R.raw.sky1mip10), true, 10);
			loadCompressedTexture(res.openRawResource(R.raw.sky1mip11), true, 11);
			
		jTextures[16] = loadCompressedTexture(res.openRawResource(R.raw.sf01), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.sf01mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.sf01mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.sf01mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.sf01mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.sf01mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.sf01mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.sf01mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.sf01mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.sf01mip9), true, 9);

		jTextures[17] = loadCompressedTexture(res.openRawResource(R.raw.enemya), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.enemyamip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.enemyamip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.enemyamip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.enemyamip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.enemyamip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.enemyamip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.enemyamip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.enemyamip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.enemyamip9), true, 9);

		jTextures[18] = loadCompressedTexture(res.openRawResource(R.raw.enemyb), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.enemybmip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.enemybmip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.enemybmip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.enemybmip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.enemybmip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.enemybmip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.enemybmip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.enemybmip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.enemybmip9), true, 9);

		jTextures[19] = loadCompressedTexture(res.openRawResource(R.raw.enemyc), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.enemycmip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.enemycmip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.enemycmip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.enemycmip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.enemycmip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.enemycmip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.enemycmip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.enemycmip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.enemycmip9), true, 9);

		jTextures[20] = loadCompressedTexture(res.openRawResource(R.raw.enemyc2), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.enemyc2mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.enemyc2mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.enemyc2mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.enemyc2mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.enemyc2mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.enemyc2mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.enemyc2mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.enemyc2mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.enemyc2mip9), true, 9);

		jTextures[21] = loadCompressedTexture(res.openRawResource(R.raw.sf03), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.sf03mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.sf03mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.sf03mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.sf03mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.sf03mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.sf03mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.sf03mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.sf03mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.sf03mip9), true, 9);
		// linear false gives this texture one level with a plain linear minifying filter.
		jTextures[22] = loadTexture(res.getIdentifier("meterbox", "drawable", packageName), false);
		// After a minimal pass slot 23 already holds the title, so it is not loaded a second time.
		if(!loadedMinimal)
			 jTextures[23] = loadTexture(res.getIdentifier("bz2title2", "drawable", packageName), true);
		// Cleared so a later full reload on a new surface loads slot 23 again.
		loadedMinimal = false;
		jTextures[24] = loadTexture(res.getIdentifier("hudtop1sp", "drawable", packageName), true);
		
		jTextures[25] = loadCompressedTexture(res.openRawResource(R.raw.clouds), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.cloudsmip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.cloudsmip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.cloudsmip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.cloudsmip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.cloudsmip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.cloudsmip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.cloudsmip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.cloudsmip8), true, 8);
	if(!DemoVersion){
		jTextures[26] = loadCompressedTexture(res.openRawResource(R.raw.planet1), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.planet1mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.planet1mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.planet1mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.planet1mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.planet1mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.planet1mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.planet1mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.planet1mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.planet1mip9), true, 9);
			loadCompressedTexture(res.openRawResource(R.raw.planet1mip10), true, 10);
			loadCompressedTexture(res.openRawResource(R.raw.planet1mip11), true, 11);
	}			
		jTextures[27] = loadTexture(res.getIdentifier("animbullet1", "drawable", packageName), true);
		jTextures[28] = loadTexture(res.getIdentifier("hudtop1mp", "drawable", packageName), true);
		jTextures[29] = loadTexture(res.getIdentifier("animbullet2", "drawable", packageName), true);
		jTextures[30] = loadTexture(res.getIdentifier("hudtop2", "drawable", packageName), true);
		jTextures[31] = loadTexture(res.getIdentifier("animbullet3", "drawable", packageName), true);
		jTextures[32] = loadTexture(res.getIdentifier("hudbottom", "drawable", packageName), true);
		
		jTextures[33] = loadCompressedTexture(res.openRawResource(R.raw.beamtex), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.beamtexmip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.beamtexmip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.beamtexmip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.beamtexmip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.beamtexmip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.beamtexmip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.beamtexmip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.beamtexmip8), true, 8);

		jTextures[34] = loadCompressedTexture(res.openRawResource(R.raw.sparks), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.sparksmip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.sparksmip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.sparksmip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.sparksmip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.sparksmip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.sparksmip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.sparksmip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.sparksmip8), true, 8);
			
		jTextures[35] = loadCompressedTexture(res.openRawResource(R.raw.enemya2), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.enemya2mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.enemya2mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.enemya2mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.enemya2mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.enemya2mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.enemya2mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.enemya2mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.enemya2mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.enemya2mip9), true, 9);
		
		jTextures[36] = loadTexture(res.getIdentifier("red", "drawable", packageName), true);
		jTextures[37] = loadTexture(res.getIdentifier("lred", "drawable", packageName), true);
		jTextures[38] = loadTexture(res.getIdentifier("dyellow", "drawable", packageName), true);
		
		// glfont textures
		jTextures[39] = loadTexture(res.getIdentifier("wave", "drawable", packageName), true);
		jTextures[40] = loadTexture(res.getIdentifier("num1", "drawable", packageName), true);
		jTextures[41] = loadTexture(res.getIdentifier("num2", "drawable", packageName), true); 
		jTextures[42] = loadTexture(res.getIdentifier("num3", "drawable", packageName), true); 
		jTextures[43] = loadTexture(res.getIdentifier("num4", "drawable", packageName), true); 
		jTextures[44] = loadTexture(res.getIdentifier("num5", "drawable", packageName), true); 
		jTextures[45] = loadTexture(res.getIdentifier("num6", "drawable", packageName), true); 
		jTextures[46] = loadTexture(res.getIdentifier("num7", "drawable", packageName), true); 
		jTextures[47] = loadTexture(res.getIdentifier("num8", "drawable", packageName), true); 
		jTextures[48] = loadTexture(res.getIdentifier("num9", "drawable", packageName), true); 
		jTextures[49] = loadTexture(res.getIdentifier("num0", "drawable", packageName), true); 
		jTextures[50] = loadTexture(res.getIdentifier("area", "drawable", packageName), true);
		
		// Teaser textures exist only in the demo build; the full build leaves slots 51 to 53 at 0.
		if(DemoVersion){
			jTextures[51] = loadTexture(res.getIdentifier("teaserbutton", "drawable", packageName), true);
			jTextures[52] = loadTexture(res.getIdentifier("teaserscreen1", "drawable", packageName), true);
			jTextures[53] = loadTexture(res.getIdentifier("teaserscreen2", "drawable", packageName), true);
		}
		
		jTextures[54] = loadTexture(res.getIdentifier("fontmapa", "drawable", packageName), true);
		jTextures[55] = loadTexture(res.getIdentifier("dpad", "drawable", packageName), true);
		jTextures[56] = loadTexture(res.getIdentifier("pausebtn", "drawable", packageName), true);
		jTextures[57] = loadTexture(res.getIdentifier("fire1btn", "drawable", packageName), true);
		jTextures[58] = loadTexture(res.getIdentifier("fire2btn", "drawable", packageName), true);
		jTextures[59] = loadTexture(res.getIdentifier("fire3btn", "drawable", packageName), true);
		jTextures[60] = loadTexture(res.getIdentifier("touchhighlight", "drawable", packageName), true);
	if(!DemoVersion){
		jTextures[61] = loadCompressedTexture(res.openRawResource(R.raw.cave), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.cavemip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.cavemip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.cavemip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.cavemip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.cavemip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.cavemip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.cavemip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.cavemip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.cavemip9), true, 9);
			loadCompressedTexture(res.openRawResource(R.raw.cavemip10), true, 10);
			loadCompressedTexture(res.openRawResource(R.raw.cavemip11), true, 11);
			
		jTextures[62] = loadCompressedTexture(res.openRawResource(R.raw.sky2), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.sky2mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.sky2mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.sky2mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.sky2mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.sky2mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.sky2mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.sky2mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.sky2mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.sky2mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.sky2mip9), true, 9);
			loadCompressedTexture(res.openRawResource(R.raw.sky2mip10), true, 10);
			loadCompressedTexture(res.openRawResource(R.raw.sky2mip11), true, 11);
			
		jTextures[63] = loadCompressedTexture(res.openRawResource(R.raw.spacemap), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.spacemapmip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.spacemapmip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.spacemapmip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.spacemapmip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.spacemapmip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.spacemapmip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.spacemapmip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.spacemapmip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.spacemapmip9), true, 9);
			loadCompressedTexture(res.openRawResource(R.raw.spacemapmip10), true, 10);
			loadCompressedTexture(res.openRawResource(R.raw.spacemapmip11), true, 11);
			
		jTextures[64] = loadCompressedTexture(res.openRawResource(R.raw.moon1), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.moon1mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.moon1mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.moon1mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.moon1mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.moon1mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.moon1mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.moon1mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.moon1mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.moon1mip9), true, 9);
			loadCompressedTexture(res.openRawResource(R.raw.moon1mip10), true, 10);
	}
		jTextures[65] = loadCompressedTexture(res.openRawResource(R.raw.bigenemy1), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy1mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy1mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy1mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy1mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy1mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy1mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy1mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy1mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy1mip9), true, 9);
	if(!DemoVersion){			
		jTextures[66] = loadCompressedTexture(res.openRawResource(R.raw.bigenemy2), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy2mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy2mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy2mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy2mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy2mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy2mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy2mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy2mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy2mip9), true, 9);
			
		jTextures[67] = loadCompressedTexture(res.openRawResource(R.raw.bigenemy3), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy3mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy3mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy3mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy3mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy3mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy3mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy3mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy3mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy3mip9), true, 9);

		jTextures[68] = loadCompressedTexture(res.openRawResource(R.raw.bigenemy4), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy4mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy4mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy4mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy4mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy4mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy4mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy4mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy4mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy4mip9), true, 9);

		jTextures[69] = loadCompressedTexture(res.openRawResource(R.raw.bigenemy5), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy5mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy5mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy5mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy5mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy5mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy5mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy5mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy5mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy5mip9), true, 9);
	}			
		jTextures[70] = loadCompressedTexture(res.openRawResource(R.raw.bigenemy6), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy6mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy6mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy6mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy6mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy6mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy6mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy6mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy6mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy6mip9), true, 9);
	if(!DemoVersion){	
		jTextures[71] = loadCompressedTexture(res.openRawResource(R.raw.bigenemy7), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy7mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy7mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy7mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy7mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy7mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy7mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy7mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy7mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy7mip9), true, 9);
	}	
		jTextures[72] = loadCompressedTexture(res.openRawResource(R.raw.bigenemy8), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy8mip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy8mip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy8mip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy8mip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy8mip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy8mip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy8mip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy8mip8), true, 8);
			loadCompressedTexture(res.openRawResource(R.raw.bigenemy8mip9), true, 9);
	// The if covers only the next statement, so in the demo build slot 73 is skipped but the slots
	// after it load.
	if(!DemoVersion)		
		jTextures[73] = loadTexture(res.getIdentifier("atmosphere", "drawable", packageName), true);
		
		jTextures[74] = loadTexture(res.getIdentifier("black", "drawable", packageName), true);
		jTextures[75] = loadTexture(res.getIdentifier("hudbottomframes", "drawable", packageName), true);
		jTextures[76] = loadTexture(res.getIdentifier("sf01norm", "drawable", packageName), true);
		jTextures[77] = loadTexture(res.getIdentifier("sf01spec", "drawable", packageName), true);
		jTextures[78] = loadTexture(res.getIdentifier("bigenemynorm", "drawable", packageName), true);
		jTextures[79] = loadTexture(res.getIdentifier("sf03norm", "drawable", packageName), true);
		jTextures[80] = loadTexture(res.getIdentifier("sf03spec", "drawable", packageName), true);
		jTextures[81] = loadTexture(res.getIdentifier("waternorm", "drawable", packageName), true);
		jTextures[82] = loadTexture(res.getIdentifier("touchcursor", "drawable", packageName), true);
		jTextures[83] = loadTexture(res.getIdentifier("hudlife", "drawable", packageName), true);
		jTextures[84] = loadTexture(res.getIdentifier("iconbarrage", "drawable", packageName), true);
		jTextures[85] = loadTexture(res.getIdentifier("iconbolt", "drawable", packageName), true);
		jTextures[86] = loadTexture(res.getIdentifier("iconburst", "drawable", packageName), true);
		jTextures[87] = loadTexture(res.getIdentifier("iconcluster1", "drawable", packageName), true);
		jTextures[88] = loadTexture(res.getIdentifier("iconcluster2", "drawable", packageName), true);
		jTextures[89] = loadTexture(res.getIdentifier("iconcluster3", "drawable", packageName), true);
		jTextures[90] = loadTexture(res.getIdentifier("iconexploder", "drawable", packageName), true);
		jTextures[91] = loadTexture(res.getIdentifier("iconflurry", "drawable", packageName), true);
		jTextures[92] = loadTexture(res.getIdentifier("iconforcefield", "drawable", packageName), true);
		jTextures[93] = loadTexture(res.getIdentifier("iconhyper", "drawable", packageName), true);
		jTextures[94] = loadTexture(res.getIdentifier("iconlaser", "drawable", packageName), true);
		jTextures[95] = loadTexture(res.getIdentifier("iconomega", "drawable", packageName), true);
		jTextures[96] = loadTexture(res.getIdentifier("iconpowerbolt", "drawable", packageName), true);
		jTextures[97] = loadTexture(res.getIdentifier("iconsuperbolt", "drawable", packageName), true);
		jTextures[98] = loadTexture(res.getIdentifier("iconwave", "drawable", packageName), true);
		jTextures[99] = loadTexture(res.getIdentifier("iconwidebeam", "drawable", packageName), true);
		jTextures[100] = loadTexture(res.getIdentifier("iconempty", "drawable", packageName), true);
		jTextures[101] = loadTexture(res.getIdentifier("classicammo1", "drawable", packageName), true);
		jTextures[102] = loadTexture(res.getIdentifier("classicammo2", "drawable", packageName), true);
		jTextures[103] = loadTexture(res.getIdentifier("classicammo3", "drawable", packageName), true);
		jTextures[104] = loadTexture(res.getIdentifier("particleatlas", "drawable", packageName), true);
		jTextures[105] = loadTexture(res.getIdentifier("bigenemyemissive", "drawable", packageName), true);
		jTextures[106] = loadTexture(res.getIdentifier("menublueupleft", "drawable", packageName), true);
		jTextures[107] = loadTexture(res.getIdentifier("menubluemidup", "drawable", packageName), true);
		jTextures[108] = loadTexture(res.getIdentifier("menublueupright", "drawable", packageName), true);
		jTextures[109] = loadTexture(res.getIdentifier("menubluemidright", "drawable", packageName), true);
		jTextures[110] = loadTexture(res.getIdentifier("menubluelowright", "drawable", packageName), true);
		jTextures[111] = loadTexture(res.getIdentifier("menubluemidlow", "drawable", packageName), true);
		jTextures[112] = loadTexture(res.getIdentifier("menubluelowleft", "drawable", packageName), true);
		jTextures[113] = loadTexture(res.getIdentifier("menubluemidleft", "drawable", packageName), true);
if(!DemoVersion){
		jTextures[114] = loadCompressedTexture(res.openRawResource(R.raw.sun), true, 0);
			loadCompressedTexture(res.openRawResource(R.raw.sunmip1), true, 1);
			loadCompressedTexture(res.openRawResource(R.raw.sunmip2), true, 2);
			loadCompressedTexture(res.openRawResource(R.raw.sunmip3), true, 3);
			loadCompressedTexture(res.openRawResource(R.raw.sunmip4), true, 4);
			loadCompressedTexture(res.openRawResource(R.raw.sunmip5), true, 5);
			loadCompressedTexture(res.openRawResource(R.raw.sunmip6), true, 6);
			loadCompressedTexture(res.openRawResource(R.raw.sunmip7), true, 7);
			loadCompressedTexture(res.openRawResource(R.raw.sunmip8), true, 8);
}			
		jTextures[115] = loadTexture(res.getIdentifier("chargeicon", "drawable", packageName), true);
		jTextures[116] = loadTexture(res.getIdentifier("refireicon", "drawable", packageName), true);
		jTextures[117] = loadTexture(res.getIdentifier("powericon", "drawable", packageName), true);
		jTextures[118] = loadTexture(res.getIdentifier("armoricon", "drawable", packageName), true);
		jTextures[119] = loadTexture(res.getIdentifier("speedicon", "drawable", packageName), true);
	}


	/**
	 * Called after creation and on every size change; the native init receives the new width and
	 * height in pixels.
	 */
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {

		BlastZone2Lib.init(width, height);
	} // onSurfaceChanged

	
	/**
	 * The native side is told first, then isPaused stops onDrawFrame. shutdown lets submitted jobs
	 * finish but accepts no new ones. The null field makes the next multi-core frame build a fresh
	 * pool.
	 */
	public void onPause(){
		BlastZone2Lib.onPause();
		isPaused = true;
		// The update threads end with the pause, the next frame starts a new pool
		if(updateThreadPool != null)
			updateThreadPool.shutdown();
		updateThreadPool = null;
	}
	
	
	/**
	 * Clears only the flag; timing is not reset, so the first frame after a long pause gets a
	 * delta over three frames and TimeScale is clipped to 3.0.
	 */
	public void onResume(){
		isPaused = false;
	}

	
	
	/**
	 * Converts the time since the previous call into TimeScale. Deltas over three frames are
	 * clipped to 3.0. Deltas below 0.9231 of a frame, faster than 65 Hz, are used raw, e.g. 10 ms
	 * gives 0.6. Neither case touches the history. Deltas in between are stored and replaced by
	 * the mean of the last eight: 25 ms gives 1.5, and with the other seven entries at 1.0 the
	 * result is 1.0625.
	 */
	private void CalculateTimeScale(){

		// Generate the time delta of when the last frame was drawn
		CurTime = System.nanoTime();
		// PrevTime moves on every call, even when the result is clipped, so the next delta covers
		// only one frame.
		DeltaTime = CurTime - PrevTime;
		PrevTime = CurTime;
		
		// Convert the nanosecond time delta to a time normalized 
		// floating point number (where 1.0 = 60 FPS / 60Hz)
		TimeScale = (float) (DeltaTime / 16666666.6);
		if(TimeScale > 3.0f){
			// Really long framerate time, clip it.
			TimeScale = 3.0f;
		}
		else if(TimeScale > 0.9231f){
			// Average time scale out over multiple frames
			timeScaleHistory[timeScaleSlot] = TimeScale;
			// The slot advances after each write and wraps at averagedFrames, so the oldest sample
			// is overwritten first.
			timeScaleSlot = (timeScaleSlot + 1) % averagedFrames;
			float averageSum = 0.0f;
			for(int i=0; i<averagedFrames; i++)
				averageSum += timeScaleHistory[i];
			TimeScale = averageSum / averagedFrames;
		}
		else
			return;
	} // CalculateTimeScale
	
	
	/**
	 * Milliseconds since timeStart, a System.nanoTime value; 2,500,000 ns gives 2.5.
	 */
	private float CalculateTimeDeltaMS(long timeStart){
		double  elapsed = System.nanoTime() - timeStart;
		elapsed = elapsed / 1000000.0;
		return (float) elapsed;
	} // CalculateTimeDeltaMS
	
	
    /**
     * Runs once per frame on the GL thread. On one core the jobs run inline before rendering, so
     * the frame shows this frame's step. On more cores rendering comes first with earlier results,
     * then the time scale updates and the jobs are submitted to run beside the next frame. During
     * the load delay the method returns before the frame cap; afterwards it sleeps to hold the
     * requested maximum frame rate.
     */
    @Override
	public void onDrawFrame(GL10 unused) {
    	// Local holder variables
    	long timeStart = 0;
    	// Both stay 0 when timing is off, and each average below checks for a non-zero start.
    	long renderStart = 0;
    	
    	if(isPaused)
    		return;

    	// Frame Rate Testing
    	if(enableFrameRate > 1)
    		timeStart = System.nanoTime();

    	// CPU check
    	cpuCheckTimer -= TimeScale;
    	// cpuCheckTimer was lowered by TimeScale just above; re-reading the core count every 300
    	// units lets the pool follow a change in available processors.
    	if(cpuCheckTimer <= 0.0f){
    		cpuCheckTimer = 300.0f;
    		cpuCores = Runtime.getRuntime().availableProcessors();
    	}

    	// If only 1 CPU core detected, then skip duplicate thread and just run on main thread
    	if(cpuCores < 2){
	    	// Calculate updated time proportion
	    	CalculateTimeScale(); 				
			
			// Run all game logic
			mainUpdateRunnable.run();
			
			// Run bluetooth update send
			btSendPacketRunnable.run();
			
			// Run bluetooth update receive
			btRecvPacketRunnable.run();
			
			// Run particle update
			particleUpdateRunnable.run();
    	}
		
		// Frame Rate Testing
    	if(enableFrameRate > 1)
    		renderStart = System.nanoTime();
		
    	// Scale render speed if too slow
		BlastZone2Lib.renderFrame(TimeScale);

		// Frame Rate Testing
    	if(enableFrameRate > 1 && renderStart != 0){
			// Same ring-buffer averaging as the other timers: with eight slots, one 16 ms sample
			// among seven 0 ms samples averages to 2 ms.
			renderTimeSlot = (renderTimeSlot + 1) % averagedFrames;
			renderTimes[renderTimeSlot] = CalculateTimeDeltaMS(renderStart);
			float averageSum = 0.0f;
			for(int i=0; i<averagedFrames; i++)
				averageSum += renderTimes[i];
			threadTimes[1] = averageSum / averagedFrames;
    	}

    	// Multi-core path; renderFrame above has already used TimeScale from the previous frame.
    	if(cpuCores > 1){

	    	// Thread Pool check
			int poolSize = cpuCores - 1;
			// One core is left for the GL thread and at most four threads are used: 2 cores give 1
			// thread that runs the four jobs one after another, 8 cores give 4.
			if(poolSize > 4){
	    		poolSize = 4;
	    	}		
			// If a new thread needs added or a pool doesn't exist yet
			if(updateThreadPool == null || poolSize > threadsInPool){
				// Rebuilt only when no pool exists or more threads are wanted; the old pool is
				// shut down, so its running jobs finish but it takes no new ones.
				threadsInPool = poolSize; 
				if(updateThreadPool != null)
					updateThreadPool.shutdown();
				updateThreadPool = Executors.newFixedThreadPool(threadsInPool);
			}
 	
    		// Calculate updated time proportion
	    	CalculateTimeScale(); 				
			
			// Run all game logic
    		if(mainUpdateFuture == null || mainUpdateFuture.isDone())
    			mainUpdateFuture = updateThreadPool.submit(mainUpdateRunnable);
			
			// Run bluetooth update send
    		if(btSendPacketFuture == null || btSendPacketFuture.isDone())
    			btSendPacketFuture = updateThreadPool.submit(btSendPacketRunnable);
			
			// Run bluetooth update receive
    		if(btRecvPacketFuture == null || btRecvPacketFuture.isDone())
    			btRecvPacketFuture = updateThreadPool.submit(btRecvPacketRunnable);
			
			// Run particle update
    		if(particleFuture == null || particleFuture.isDone())
    			particleFuture = updateThreadPool.submit(particleUpdateRunnable);
    	}

		// For the first 5 frames just display the background and nothing else to allow for improved loading time
		if(loadDelay > 0){
			// The countdown runs after the jobs, whose step already ran or was submitted this
			// frame. At 0 the remaining textures load, then the sounds, and the native side gets
			// the refilled array, all on this thread.
			loadDelay--;
			if(loadDelay == 0){
				// Reload all other textures with auto-mipmapping and surface re-created
				LoadTextures(false);
				((BlastZone2Activity) MainContext).LoadSounds(false);
				BlastZone2Lib.createdNewSurface(jTextures);
			}
			return;   	
		}
		
		// Frame Rate Testing
    	if(enableFrameRate > 1 && timeStart != 0){
			// Whole-frame time goes to threadTimes[0]; it excludes the cap sleep below.
			drawframeTimeSlot = (drawframeTimeSlot + 1) % averagedFrames;
			drawframeTimes[drawframeTimeSlot] = CalculateTimeDeltaMS(timeStart);
			float averageSum = 0.0f;
			for(int i=0; i<averagedFrames; i++)
				averageSum += drawframeTimes[i];
			threadTimes[0] = averageSum / averagedFrames;
    	}

		// Sleep main thread if update finished too quickly (to cap the frame rate)
		int maxFPS = jSoundFlags[40];
		// Entry 40 of the flags is the requested maximum frame rate; 0 or less counts as 1000,
		// which makes the cap practically inactive.
		if(maxFPS < 1)
			maxFPS = 1000;

		// The 2% margin makes the target slightly shorter: at 60 FPS fpsToUse is 61.2 and timeSkip
		// 16.34 ms, so a frame that took 10 ms sleeps 6 ms plus 339,869 ns.
		double fpsToUse = maxFPS * 1.02;
		double timeSkip = 1000.0 / fpsToUse;
		// Measured from the end of the previous frame, so step, render and loading work all count
		// toward the frame.
		double timeDelta = CalculateTimeDeltaMS(PrevTimeNano);
		if(timeDelta < timeSkip ){
			long sleepTime = (long) Math.floor(timeSkip - timeDelta);
			// Thread.sleep takes whole milliseconds plus 0 to 999,999 extra nanoseconds, so the
			// remainder is split that way.
			int sleepNanos = (int) Math.floor(((timeSkip - timeDelta) - sleepTime) * 1000000.0);
			try {
				Thread.sleep(sleepTime, sleepNanos);
			} catch (InterruptedException e) {
				// An interrupt only shortens this frame's sleep.
				Log.d("bz2java", "Main thread sleep error!");
			}
		}
		// Taken after the sleep so the next frame measures from here.
		PrevTimeNano = System.nanoTime();
    } // onDrawFrame
    
    
    /**
     * Texture loading helpers
     */
	private static int newTextureID() {
        // Needs a current GL context, so it is called only from the GL thread.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        return textures[0];
    }
	
    /**
     * Uploads one ETC1 image. A level 0 call, or any non-linear call, makes a new texture, binds
     * it and sets wrap and filter. A later linear call with a higher level uploads into the
     * texture still bound and returns 0. The stream is closed either way, and a read failure
     * returns 0.
     */
    private int loadCompressedTexture(InputStream input, boolean linear, int level){
    	
    	int textureSlot = 0;

    	// For multiple loadTexture's with same id, prepare first one
    	if(level == 0 || !linear){
	        textureSlot = newTextureID();
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureSlot);
	        // GL_REPEAT performs just like A - A - A - A, whereas GL_MIRRORED_REPEAT is like A- (opposite)A- (opposite)
	        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
	        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
	        // Suffix these 2 with _NEAREST to disable filtering for more 16-bit feel
	        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			// With linear the minifying filter blends mip levels, which the calls for levels 1 and
			// up supply.
			if(linear){
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, 
										GLES20.GL_LINEAR_MIPMAP_LINEAR);
			}
			else{
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, 
										GLES20.GL_LINEAR);
			} 
    	}

		try (input) {
			// ETC1Util uploads the compressed data when the device supports ETC1, and otherwise
			// decodes it to the RGB 565 fallback format and type given here.
			ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, level, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, input);
		} catch (IOException e) {
			return 0;
		}
        return textureSlot;
    } // loadCompressedTexture
    
    
    /**
     * Decodes a drawable by resource ID, flips it vertically and uploads it to a new texture. With
     * linear true it then halves both sides, clamped at 1, scaling each level from the one before
     * until 1 × 1: a 256 × 64 image yields nine levels, ending 4 × 1, 2 × 1, 1 × 1. With linear
     * false only level 0 is uploaded.
     */
    private int loadTexture(int texID, boolean linear){
    	
        int textureSlot = newTextureID();
        
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureSlot);
        
        Matrix flip = new Matrix();
        // Bitmap rows run top to bottom while GL texture coordinates start at the bottom row, so
        // the image is mirrored on the y axis.
        flip.postScale(1f, -1f);
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the file's pixel size; by default the decoder scales drawables to the screen
        // density.
        options.inScaled = false;
        Bitmap original = BitmapFactory.decodeResource(MainContext.getResources(), texID, options);
        Bitmap bmp = Bitmap.createBitmap(original, 0 , 0, original.getWidth(), original.getHeight(), flip, true);
        // The flipped copy now holds the pixels, so the decoded original is freed at once.
        original.recycle();
        
        // Suffix these 2 with _NEAREST to disable filtering for more 16-bit feel
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		if(linear){
			// desktop: GL_LINEAR_MIPMAP_NEAREST,mipmap:GL_NEAREST,linearmipmap:GL_LINEAR_MIPMAP_LINEAR
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, 
									GLES20.GL_TEXTURE_MIN_FILTER, 
									GLES20.GL_LINEAR_MIPMAP_LINEAR 
									);
		}
		else{
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, 
									GLES20.GL_LINEAR);
		}		
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        
        int tDim = bmp.getHeight();
        int sDim = bmp.getWidth();
        int level = 0;
        while(true){
        	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, level, bmp, 0);
        	// Stops once the 1 × 1 level is uploaded, or after level 0 when no mip chain is
        	// wanted.
        	if(tDim == 1 && sDim == 1 || !linear) break;
        	// Next mipmap level setup and call
        	sDim = sDim >> 1;
        	tDim = tDim >> 1;
        	// Clamping keeps non-square images going: 4 × 1 becomes 2 × 1 instead of 2 × 0.
        	if(sDim < 1) sDim = 1;
        	if(tDim < 1) tDim = 1;
        	// The previous level is recycled once the smaller copy exists, so at most two levels
        	// are held at a time.
        	Bitmap scaled = Bitmap.createScaledBitmap(bmp, sDim, tDim, true);
        	bmp.recycle();
        	bmp = scaled;
        	level++;
        }
        // Frees the last level; GL keeps its own copy of every uploaded level.
        bmp.recycle();
        return textureSlot;
    } // loadTexture


	/**
     * Sound effect and music playback
     */
	private void UpdateSounds(){
		
		// Called from MainUpdate after each step. Sound flags 1 to 26 are one-shot requests: 1
		// plays the sound and clears the flag; -1 clears it and, for flag 15, also stops every
		// charge stream. Music flags 27 to 33 each pick a looping track.
		if(!SoundsLoaded) return;

		// Sound/music volume
		SoundVol = jSoundFlags[34];
		MusicVol = jSoundFlags[35];
		// Device music stream volume as a fraction: stream 7 of 15 with a sound setting of 10
		// gives 10/10 × 7/15 ≈ 0.47, and a music setting of 5 gives about 0.23.
		float streamVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    float maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    streamVol = streamVol / maxVol;
		float SVol = (SoundVol/10.0f) * streamVol; // SoundVol is a value between 0-10 and 
		float MVol = (MusicVol/10.0f) * streamVol; // streamVol value from 0.0f to 1.0f determines the volume level
		boolean changeVolume = false;
		// Exact float comparison, so any change of stream or setting applies the music volume
		// once.
		if(prevMusicVol != MVol){
			prevMusicVol = MVol;
			changeVolume = true;
		}
	
		// With sound off, pending requests are cleared rather than kept, so they do not all fire
		// when sound returns.
		if(SoundVol > 0 && streamVol > 0.0f){
	    	for(int index=1; index<=26; index++){
	    		if(jSoundFlags[index] == 1){
					jSoundFlags[index] = 0;
					if(index == 13){
						// randomly pick playback of opening sound
						int choice = randGen.nextInt(3);
						switch(choice){
						case 0:
		    				soundPool.play(soundIDs[index], SVol, SVol, 1, 0, 1.0f); // single play
							break;
						case 1:
		    				soundPool.play(soundIDs[27], SVol, SVol, 1, 0, 1.0f); // single play
							break;
						case 2:
		    				soundPool.play(soundIDs[28], SVol, SVol, 1, 0, 1.0f); // single play
							break;
						}
					}
					else if(index == 15){ // charge sounds?
	    				// The stream ID from play is kept so a later -1 on flag 15 can stop each
	    				// charge sound; the list grows until that stop arrives.
	    				int id = soundPool.play(soundIDs[index], SVol, SVol, 1, 0, 1.0f); // single play
	    				// attempt to store in an array so its playback can be canceled
	    				chargeIDs.add(id);
					}
					else if(index == 25){
						// randomly pick playback of enemy death sound
						int choice = randGen.nextInt(3);
						switch(choice){
						case 0:
		    				soundPool.play(soundIDs[index], SVol, SVol, 1, 0, 1.0f); // single play
							break;
						case 1:
		    				soundPool.play(soundIDs[29], SVol, SVol, 1, 0, 1.0f); // single play
							break;
						case 2:
		    				soundPool.play(soundIDs[30], SVol, SVol, 1, 0, 1.0f); // single play
							break;
						}
					}
					else
						soundPool.play(soundIDs[index], SVol, SVol, 1, 0, 1.0f); // single play
	    		}
	    		else if (jSoundFlags[index] == -1){
					// -1 acts only on flag 15; for other flags it just clears the request.
					jSoundFlags[index] = 0;
					if(index == 15){
						// Cancel all charging sounds
						for(int i=0; i<chargeIDs.size(); i++)
							soundPool.stop(chargeIDs.get(i));
						chargeIDs.clear();
					}
	    		}
	    	} // for()
		}
		else{
			for(int index=1; index<=26; index++)
    			jSoundFlags[index] = 0;
		}
		
		if(mediaPlayer == null)
			return;

		// With music on and nothing started yet, the menu track is requested.
		if(MusicVol > 0 && !MusicIsPlaying){
			jSoundFlags[27] = 1;
		}
	
		// Flags are handled in index order, so if several are set in one call each track is loaded
		// in turn and the highest index ends up playing.
		if(MusicVol > 0){
	    	for(int index=27; index<=33; index++){
	    		if(jSoundFlags[index] == 1){
					jSoundFlags[index] = 0;
					if(mediaPlayer.isPlaying())
						mediaPlayer.stop();
					// reset returns the player to its idle state, which setDataSource requires.
					mediaPlayer.reset();
					AssetFileDescriptor afd = null;
					try { // attempt to read fd (for accessing sound file) and set it to mediaplayer
						switch(index){
						case 27:
				        	afd = MainContext.getAssets().openFd("bz2menutheme.ogg");
				        	break;
						case 28:
				        	afd = MainContext.getAssets().openFd("bz2area1.ogg");
				        	break;
						case 29:
				        	afd = MainContext.getAssets().openFd("bz2area2.ogg");
				        	break;
						case 30:
				        	afd = MainContext.getAssets().openFd("bz2area3.ogg");
				        	break;
						case 31:
				        	afd = MainContext.getAssets().openFd("bz2finalarea.ogg");
				        	break;		
						case 32:
				        	afd = MainContext.getAssets().openFd("gameovertheme.ogg");
				        	break;
						case 33:
				        	afd = MainContext.getAssets().openFd("bz2intermusic.ogg");
				        	break;
						default:
				        	afd = MainContext.getAssets().openFd("bz2menutheme.ogg");
				        	break;
						}
			        	// The asset descriptor points into the package file, so the start offset
			        	// and length select this track's bytes.
			        	mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			        	afd.close();
						// prepare is synchronous, so the track loads on the thread running
						// MainUpdate.
						mediaPlayer.prepare();
						mediaPlayer.setLooping(true);
						mediaPlayer.start();
					} 
					catch (IOException e) {
						Log.d("bz2java", "Music loading error!");
					}
					// Set after the attempt either way, so the menu-track request above is not
					// repeated every frame.
					MusicIsPlaying = true;
					changeVolume = true;
	    		}
	    	} // for()
	    	// A new track or a volume change applies the music volume here.
	    	if(changeVolume){
	    		mediaPlayer.setVolume(MVol,MVol);
	    	}
		}
		else{
			// Music volume 0 stops the player and clears track requests, so the next volume above
			// 0 restarts with the menu track.
			if(MusicIsPlaying){
				if(mediaPlayer.isPlaying()){
				    mediaPlayer.stop();
				}
				MusicIsPlaying = false;
			}
	    	// Reset music flags if none want to be playing
	    	for(int index=27; index<=33; index++)
    			jSoundFlags[index] = 0;
		}
	} // UpdateSounds;
	
	
	/**
	 * Submits a score on a new thread per call, so the caller never waits on the network. The
	 * category is the leaderboard number plus 100, e.g. 3 becomes 103. The response body goes to
	 * the native LBuploadReturn; on any exception the stack trace is printed and nothing is handed
	 * over.
	 */
	private void SubmitScore(final int leaderboard, final int threadScore){
		final int threadCategory = leaderboard + 100;
		Runnable submitRunnable = new Runnable(){
			public void run(){

				String url;
				HttpURLConnection urlConnection = null;
				try {
					String gameName = BlastZone2Lib.getLBname();
					// The key is the MD5 of the name, score, category and a fixed string joined in
					// that order: a score of 500 in category 103 puts 500103 between the name and
					// the fixed string.
					String md5check = gameName + threadScore + threadCategory + "LEADERBOARD_SALT_PLACEHOLDER";
					md5check = md5(md5check);
					// Only the name needs URL encoding; score and category are ints and the key is
					// hex.
					url = "http://scores.example/leaderboards/new_score.php?name=" + URLEncoder.encode(String.valueOf(gameName), "UTF-8") +
							 "&score=" + threadScore + "&category=" + threadCategory + "&key=" + md5check;
					URL comURL = new URL(url);
					urlConnection = (HttpURLConnection)comURL.openConnection(); // so we could do comURL.setRequestMethod("POST");

					// getInputStream sends the GET request and throws on connection errors, which
					// skips the hand-over.
					InputStream in = urlConnection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder returnString = new StringBuilder("");
					String line;
					String newLine = System.getProperty("line.separator");
					// BufferedReader has a readLine() method which stops buffering at the newline
					while((line = reader.readLine()) != null) {
						// readLine drops line endings, so each line is rejoined with the platform
						// separator.
						returnString.append(line).append(newLine);
					}
					in.close();

					// This queues the result for later retrieval and showing to user via GL thread
					BlastZone2Lib.LBuploadReturn( returnString.toString() );

				} catch (Exception e) { e.printStackTrace();}
				finally{
					// Disconnects whether or not the request worked.
					if(urlConnection != null)
						urlConnection.disconnect();
				}
			} };
				
		Thread thread = new Thread(submitRunnable);
		thread.start();
	} // SubmitScore


	/**
	 * Same pattern as SubmitScore without a key: fetches the list for leaderboard plus 100 on a
	 * new thread and hands the body to the native LBgetReturn.
	 */
	private void GetLeaderboard(final int leaderboard){
		final int threadCategory = leaderboard + 100;
		Runnable getRunnable = new Runnable(){
			public void run(){

				String url;
				HttpURLConnection urlConnection = null;
				try {
					url = "http://scores.example/leaderboards/get_score_raw.php?category=" + threadCategory;
					URL comURL = new URL(url);
					urlConnection = (HttpURLConnection)comURL.openConnection(); // so we could do comURL.setRequestMethod("POST");

					InputStream in = urlConnection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder returnString = new StringBuilder("");
					String line;
					String newLine = System.getProperty("line.separator");
					// BufferedReader has a readLine() method which stops buffering at the newline
					while((line = reader.readLine()) != null) {
						returnString.append(line).append(newLine);
					}
					in.close();

					// This queues the result for later retrieval and showing to user via GL thread
					BlastZone2Lib.LBgetReturn( returnString.toString() );

				} catch (Exception e) { e.printStackTrace();}
				finally{
					if(urlConnection != null)
						urlConnection.disconnect();
				}
			} };
				
		Thread thread = new Thread(getRunnable);
		thread.start();
	} // GetLeaderboard


    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters. Both exceptions
     * are wrapped unchecked, since every Java platform must provide MD5 and UTF-8.
     */
    private static String md5(String s) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        // Convert digest to a zero-padded lowercase hex string
        StringBuilder hash = new StringBuilder(digest.length * 2);
        for(byte b : digest){
            // Masking turns the signed byte into 0 to 255, so -1 becomes 255, written ff; values
            // under 16 get a leading 0, so 10 becomes 0a.
            int value = b & 0xff;
            if(value < 16)
                hash.append("0");
            hash.append(Integer.toHexString(value));
        }
        return hash.toString();
    } // md5

    
    /**
     * Prefixes a packet with three checksum bytes: the low 24 bits of the signed sum of its bytes,
     * high byte first. A payload of 10, -3, 33, 33, 33 sums to 106 and gets 0, 0, 106; a payload
     * summing to -5 gets ff ff fb. null returns null.
     */
    private static byte[] ApplyChecksum(byte[] array){
    	if(array == null)
    		return null;
    	byte[] result = new byte[array.length+3]; // 3 bytes for checksum
    	
    	// Shift all elements 3 to the right for checksum first
        System.arraycopy(array, 0, result, 3, array.length);
        
        // Add array elements to checksum
    	int checksum = 0;
        // Bytes add as signed values, matching ChecksumCheck.
        for(int i=0; i<array.length; i++)
        	checksum += array[i];
    	
        // Apply checksum to front of packet
        result[0] = (byte)(checksum >> 16);
        result[1] = (byte)(checksum >> 8);
        result[2] = (byte)checksum;
        
    	return result;
    } // ApplyChecksum

    
	/**
	 * Verifies a packet built by ApplyChecksum and returns its payload without the prefix. The
	 * packet is rejected when the sum differs, is 0, or the payload does not end in three 33
	 * bytes. A rejected or null packet yields the 4-byte error packet, which the receive loop
	 * compares against.
	 */
	private static byte[] ChecksumCheck(byte[] array){
		
		// result[0] = '?' // 63
		// result[1] = '!'
		// result[2] = '!'
		// result[3] = '!'  
		
		// If the packet we received is corrupt, return a special error packet
		byte[] result = {63,33,33,33};
		
		boolean corrupt = false;
		
		if(array != null){
			
	        // Get checksum from array first 3 elements
			byte[] checksumConv = new byte[4];
			// The top bit of the first byte fills a fourth byte so a negative 24-bit sum reads
			// back negative: ff ff fb becomes ff ff ff fb, which is -5.
			checksumConv[0] = (byte)(array[0] >> 7); // the checksum is a signed sum
			checksumConv[1] = array[0];
			checksumConv[2] = array[1];
			checksumConv[3] = array[2];
			ByteBuffer bb = ByteBuffer.wrap(checksumConv);
			// ByteBuffer reads big-endian by default, matching the high-byte-first order of
			// ApplyChecksum.
			int checksum = bb.getInt();
			
			// Check sum against all array elements shifted right 3
			int sum = 0;
	        // Sums only the payload, after the three prefix bytes.
	        for(int i=3; i<array.length; i++)
	        	sum += array[i];

	        // Return packet
			if(sum == checksum && sum != 0){
		        // Payload copy without the checksum prefix; the terminator stays in it.
		        result = new byte[array.length-3];
		        System.arraycopy(array, 3, result, 0, array.length-3);
		        // Last 3 bytes for valid packet should be !!!
		        if(!(result[result.length-1] == 33 &&
		        	 result[result.length-2] == 33 &&
		        	 result[result.length-3] == 33))
		        	corrupt = true;
			}
			else{
				corrupt = true;
			}
		}
		else{
			corrupt = true;
		}
		
		// If we encountered a corrupt packet, then return special error packet
		if(corrupt){
			result = new byte[4];
			result[0] = 63;
			result[1] = result[2] = result[3] = 33;
		}
		
		return result;
	} // ChecksumCheck


    
    class MainUpdate implements Runnable{

    	/**
    	 * Runs the native step and acts on the returned flags; during the load delay it stops
    	 * after the step. Entry 36 at 0 or more starts a leaderboard upload, using entry 37 as the
    	 * score when it is 0 or more, or a fetch otherwise. Entry 38 = 1 moves the task back.
    	 * Entry 39 maps to bluetooth: -1 prepare, 1 or 2 find game, -2 disconnect. Entry 41 = 1
    	 * opens the keyboard, and entry 42 sets the timing level.
    	 */
    	public void run() {
			long timeStart = 0;
			
			if(enableFrameRate > 1)
				timeStart = System.nanoTime();

			// C++ engine update
			jSoundFlags = BlastZone2Lib.step(TimeScale, touchArrayX, touchArrayY, touchesActive, gamepadInfo, gamepadInfo2, threadTimes);
			
			// For the first 5 frames just display the background and nothing else to allow for improved loading time
			if(loadDelay > 0)
				return;
			
			// Sound update for that frame
			UpdateSounds();
			
			// Check if activity wants to submit a completed game to leaderboard
			if(jSoundFlags[36] > -1){
				// Only errors raised while starting the request thread land here; errors during
				// the request are handled inside that thread.
				try{
					if(jSoundFlags[37] > -1)
						SubmitScore(jSoundFlags[36], jSoundFlags[37]);
					else
						GetLeaderboard(jSoundFlags[36]);
				} catch (Exception e) { Log.d("bz2java", "Leaderboard communication error!");}
			}
			
			// Check if activity needs to minimize
			if(jSoundFlags[38] == 1)
				((BlastZone2Activity) MainContext).moveTaskToBack(true);
			
			// Check if activity needs to setup bluetooth
			if(jSoundFlags[39] == -1)
				((BlastZone2Activity) MainContext).PrepareForMultiplayer();	
			else if(jSoundFlags[39] == 1)
				((BlastZone2Activity) MainContext).FindGame(1);	
			else if(jSoundFlags[39] == 2)
				((BlastZone2Activity) MainContext).FindGame(2);
			else if(jSoundFlags[39] == -2)
				((BlastZone2Activity) MainContext).Disconnect();
			
			// Check to see if activity needs handle showing a keyboard
			if(jSoundFlags[41] == 1)
				((BlastZone2Activity) MainContext).showSoftKeyboard();
			
			// Frame rate testing level
			enableFrameRate = jSoundFlags[42];

			// Frame time testing
			if(enableFrameRate > 1 && timeStart != 0){
				// Step time goes to threadTimes[2], which the next step call receives with the
				// other averages.
				updateTimeSlot = (updateTimeSlot + 1) % averagedFrames;
				updateTimes[updateTimeSlot] = CalculateTimeDeltaMS(timeStart);
				float averageSum = 0.0f;
				for(int i=0; i<averagedFrames; i++)
					averageSum += updateTimes[i];
				threadTimes[2] = averageSum / averagedFrames;
			}

		} // run
    	
    } // MainUpdate

    
    class BtSendPacket implements Runnable{

    	/**
    	 * Drains outgoing packets from the native getMultiPacket. A packet starting with 110, 111
    	 * ends the loop unsent. A packet starting with 83 loses that byte and means another
    	 * follows; any other packet is sent whole and ends the loop. Each sent packet gets the
    	 * ApplyChecksum prefix and goes to the activity's sendMessage.
    	 */
    	public void run() {
			long timeStart = 0;
			// Packet jobs are timed only from level 3 up; their averages go to threadTimes 4 and
			// 5.
			if(enableFrameRate > 2)
				timeStart = System.nanoTime();
			
			// For the first 5 frames just display the background and nothing else to allow for improved loading time
			if(loadDelay > 0)
				return;
						    		
			byte[] outPacket;
			boolean moreData = true;
			
			while(moreData){
				outPacket = BlastZone2Lib.getMultiPacket(TimeScale);
				if(outPacket[0] == 110 && outPacket[1] == 111)
					moreData = false;
				else{
					// Check for a special bit of data that says more data remains after this packet (even though they should all contain more remaining data)
					if(outPacket[0] == 83){
						// The leading byte is dropped before the checksum, so it is neither summed
						// nor sent.
						outPacket = Arrays.copyOfRange(outPacket, 1, outPacket.length);
						moreData = true;
					}
					else
						moreData = false;
					outPacket = ApplyChecksum(outPacket);
					((BlastZone2Activity)MainContext).sendMessage(outPacket);
				}
			}
			
			// Frame time testing
			if(enableFrameRate > 2 && timeStart != 0){
				btsendTimeSlot = (btsendTimeSlot + 1) % averagedFrames;
				btsendTimes[btsendTimeSlot] = CalculateTimeDeltaMS(timeStart);
				float averageSum = 0.0f;
				for(int i=0; i<averagedFrames; i++)
					averageSum += btsendTimes[i];
				threadTimes[4] = averageSum / averagedFrames;
			}
			
		} // run
    	
    } // BtSendPacket
    
    
    class BtRecvPacket implements Runnable{

    	/**
    	 * Splits received bytes into packets, joined to any leftover from earlier receives. A
    	 * piece ends after a run of 33 bytes, and a terminator in the last five bytes makes the
    	 * rest one final piece. Valid pieces go to the native parsePacket and clear the leftover.
    	 * A failed final piece becomes the leftover for the next array. If a piece built on an old
    	 * leftover fails, the leftover is dropped and the fresh array is rescanned from its start.
    	 */
    	public void run() {
			long timeStart = 0;
			if(enableFrameRate > 2)
				timeStart = System.nanoTime();
			
			// For the first 5 frames just display the background and nothing else to allow for improved loading time
			if(loadDelay > 0)
				return;

			// Check for a network update and apply it
			byte[] inPacket = ((BlastZone2Activity)MainContext).GetQueuedRecvPacket();
			// Keeps asking until the activity returns null; after each array, bytes past the last
			// piece become the leftover, so a combined array of 4 bytes or fewer is kept whole.
			while(inPacket != null){
				// For storing remaining incomplete packet temporarily
				byte[] mixedPacket;
				boolean storeRemaining = false;
				
				// Check for an incomplete packet we saved during the prior update and mix it to the current one
				if(remainingPacket != null){
					// Leftover bytes first, then the new ones, so a packet split across two
					// receives is whole again.
					mixedPacket = new byte[remainingPacket.length + inPacket.length]; 
					System.arraycopy(remainingPacket, 0, mixedPacket, 0, remainingPacket.length);
					System.arraycopy(inPacket, 0, mixedPacket, remainingPacket.length, inPacket.length);
					// Marks that the current bytes include an older leftover, until a piece passes
					// or the leftover is dropped.
					storeRemaining = true;
				}
				else
					mixedPacket = inPacket;
				
				// The search starts at 1, and later one byte past each piece end, so a piece never
				// ends before its first byte.
				int cursor = 1;
				int lastStart = 0;
				int lastEnd = 0;
				
				// Example: in a 15-byte array with 33, 33, 33 at 5 to 7 and at 12 to 14, the first
				// piece is bytes 0 to 7; the next search stops at 12, within the last five, so
				// bytes 8 to 14 form the final piece.
				while(cursor < mixedPacket.length-3){
					
					// Find !!! then move cursor in front of it
					while( !(mixedPacket[cursor] == 33 && 
							 mixedPacket[cursor+1] == 33 && 
							 mixedPacket[cursor+2] == 33) && 
							 cursor < mixedPacket.length-3 )
						cursor++;


					// A terminator starting in the last five bytes, or none found, makes
					// everything left the final piece.
					if(cursor >= mixedPacket.length-5){
						cursor = mixedPacket.length;
						lastEnd = mixedPacket.length;
					}
					else{
						// Move cursor past the first ! that is encountered and then define that as lastEnd
						while(mixedPacket[cursor] == 33 && cursor < mixedPacket.length-1)
							cursor++;
						// A run of 33 bytes reaching the end of the array also ends the final
						// piece at the end.
						if(cursor == mixedPacket.length-1){
							cursor = mixedPacket.length;
							lastEnd = mixedPacket.length;
						}
						else
							lastEnd = cursor;
					}
					
					// Is this last packet in this array that was passed to us?
					boolean lastPacket = false;
					// Marks the piece reaching the end of the array, the only one that may be cut
					// short.
					if(lastEnd == mixedPacket.length) lastPacket = true;
					
					// Cut the piece of packet that ends in !!!
					byte[] piece = new byte[lastEnd-lastStart];
					System.arraycopy(mixedPacket, lastStart, piece, 0, lastEnd-lastStart);

			        // Advance cursor to next piece of packet to process
					cursor++;
					
					
					// Save packet if lastPacket boolean is true regardless of the packet being incomplete
					if(lastPacket){
						// Saved before the check; a valid piece clears it again, so only a failed
						// final piece stays as leftover.
						remainingPacket = Arrays.copyOf(piece, piece.length);
					}

					// Check the received packet for a valid checksum
					byte[] returned = ChecksumCheck(piece);
					// A failed piece without an old leftover is simply dropped, unless it is the
					// final piece saved above.
					if(returned[0] == 63 && returned[1] == 33 && returned[2] == 33 && returned[3] == 33){
						// Corrupt packet
						if(storeRemaining){
							// Disregard the remaining packet since its attached to this one that was corrupt
							remainingPacket = null;
							// Regardless of whether or not we are done with the while() loop or not,
							// we want to reset the the mixedPacket to the one given to us this time around since we discarded the prior remainingPacket array
							mixedPacket = inPacket;
							// Reset our wherabouts of where we are in the mixedPacket
							cursor = 1;
							// Rescanning restarts the piece bounds at the fresh array's first
							// byte.
							lastStart = 0;
							storeRemaining = false;
							continue;
						}
					}
					else{
						// Packet checks out so pass it along to C++ to process
						remainingPacket = null;
						// Passes the payload without the checksum prefix, terminator included.
						BlastZone2Lib.parsePacket(returned, returned.length);
						storeRemaining = false;
					}

					// Next piece starts where this one ended
					lastStart = lastEnd;
			    	   
				} // while(cursor < mixedPacket.length-3)
				
				// Keep a short piece left after the last whole packet, it continues in the next receive
				if(lastStart < mixedPacket.length)
					remainingPacket = Arrays.copyOfRange(mixedPacket, lastStart, mixedPacket.length);
				
				// Attempt to fetch more received messages
				inPacket = ((BlastZone2Activity)MainContext).GetQueuedRecvPacket();
			} // while(inPacket != null)

			
			// Frame time testing
			if(enableFrameRate > 2 && timeStart != 0){
				btrecvTimeSlot = (btrecvTimeSlot + 1) % averagedFrames;
				btrecvTimes[btrecvTimeSlot] = CalculateTimeDeltaMS(timeStart);
				float averageSum = 0.0f;
				for(int i=0; i<averagedFrames; i++)
					averageSum += btrecvTimes[i];
				threadTimes[5] = averageSum / averagedFrames;
			}

		} // run
    	
    } // BtRecvPacket
    
    
    class ParticleUpdate implements Runnable{

    	/**
    	 * Once the load delay is over, runs the native explosionUpdate with the current TimeScale,
    	 * timing it into threadTimes[3] from level 2 up.
    	 */
    	public void run() {
			long timeStart = 0;
			if(enableFrameRate > 1)
				timeStart = System.nanoTime();
			
			// For the first 5 frames just display the background and nothing else to allow for improved loading time
			if(loadDelay > 0)
				return;

			// C++ engine explosive particle update
			BlastZone2Lib.explosionUpdate(TimeScale);
			
			// Frame time testing
			if(enableFrameRate > 1 && timeStart != 0){
				particleTimeSlot = (particleTimeSlot + 1) % averagedFrames;
				particleTimes[particleTimeSlot] = CalculateTimeDeltaMS(timeStart);
				float averageSum = 0.0f;
				for(int i=0; i<averagedFrames; i++)
					averageSum += particleTimes[i];
				threadTimes[3] = averageSum / averagedFrames;
			}

		} // run
    	
    } // ParticleUpdate

}

/*
 * Runs a live wallpaper scene in which zombies spawn at random points, walk or laugh, and explode
 * when tapped or when the phone is shaken, while a HUD counts the kills. The engine callbacks run
 * in order: engine options build the camera and HUD, resources load the texture packs, and scene
 * creation builds the background, the digits and the settings, spawns the first zombies and starts
 * two repeating timers. Zombies come from two pools, one per type, and are detached and recycled
 * on the update thread. explode raises the kill total, and a timer moves the displayed count
 * toward it one step at a time. Preference changes apply at once, or wait until resume if they
 * arrive while paused.
 */
package com.telsatia.zombieslivewallpaper;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.telsatia.lib.isoengine.IsoPhysicsHandler;
import com.telsatia.lib.isoengine.IsoScene;
import com.telsatia.lib.isoengine.IsoSprite;
import com.telsatia.lib.isoengine.IsoWorld;
import com.telsatia.lib.livewallpaper.NomBaseLiveWallpaperService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.zombieslivewallpaper.spritesheets.BackgroundSpritesheet;
import com.telsatia.zombieslivewallpaper.spritesheets.KillsIconSpritesheet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.SpriteBackground;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePack;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackLoader;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackerTextureRegion;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.ui.IGameInterface;
import org.andengine.util.adt.pool.GenericPool;

/**
 * The Zombies Live Wallpaper
 *
 * AndEngine features showcased: Scene, Camera, HUD, TimerHandler,
 * IsoEngine, Animation, UpdateHandler, Physics
 */
public class LiveWallpaperService extends NomBaseLiveWallpaperService
						implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
	/**
	 * Also prefixes every preference log key sent through YGLogManager, for example
	 * zombieslivewallpaper.preference.hud.on.
	 */
	public static final String 	LOG_TAG_PREFIX = "zombieslivewallpaper";
	/**
	 * Name of the private SharedPreferences file, read at scene creation and read again on resume
	 * when changes were deferred.
	 */
	public static final String 	SHARED_PREFS_NAME = "livewallpapersettings";
	private static final float ZOMBIE_GEN_RATE = 0.25f;	// Number of seconds before generating a zombie
	private static final float KILL_COUNT_UPDATE_RATE = 0.04f;	// Number of sec before updating the kill count display, 0.04 = 25fps, 0.08 = 12fps
	/**
	 * setCameraBounds divides the screen size by the zoom, so 0.75 shows a view about 1.33 times
	 * wider and taller than the screen, and 1.0 shows exactly the screen.
	 */
	private static final float CAMERA_ZOOM_IN = 1.0f;
	private static final float CAMERA_ZOOM_OUT = 0.75f;
	/**
	 * Base frame duration: 1000 / 12 = 83 ms in integer arithmetic, which animateFrames then
	 * divides by the playback speed.
	 */
	private static final int ANIMATION_TARGET_FPS = 12;
	private static int TOUCH_UPDATE_INTERVAL = 100;	// in ms
	/**
	 * Compared with the scaled change in summed acceleration computed in onSensorChanged.
	 */
	private static final int ACCELEROMETER_SHAKE_THRESHOLD = 1000;
	/**
	 * Minimum number of ms between evaluated accelerometer samples; earlier events are dropped and
	 * leave the stored reading unchanged.
	 */
	private static final int ACCELEROMETER_UPDATE_INTERVAL = 100;
	
	/**
	 * Used when the sprite_count preference is absent.
	 */
	private static final int NUM_ZOMBIES_DEFAULT = 10;
	private Display mDisplay;
	private HUD mHUD;
	private IsoScene mScene;
	private Camera mCamera;
	/**
	 * onCreateScene replaces this from the zoom_camera preference before it sizes the camera.
	 */
	private float mCameraZoom = CAMERA_ZOOM_IN;
	private Sprite mBackgroundSprite;
	private TextureRegion mBackgroundTexture;
	private Sprite mKillsIconSprite;
	private TextureRegion mKillsIconTexture;
	/**
	 * Ten digit sprites, leftmost first, each showing tile 0 (blank) or digit d as tile d + 1.
	 */
	private ArrayList<TiledSprite> mDigits;
	private TiledTextureRegion mDigitsTexture;
	/**
	 * Target population: generateZombie adds a zombie only while the scene has fewer children than
	 * this.
	 */
	private int mNumZombies;
	/**
	 * Kills counted by explode; the count wraps to 0 once it passes 999999999.
	 */
	private int mNumZombiesKilled;
	/**
	 * Value currently drawn, which lags mNumZombiesKilled and rises by one on each display tick.
	 */
	private int mNumZombiesKilledDisplayed;
	private ZombiePool mMaleZombiePool;
	private TiledTextureRegion mMaleZombieTexture;
	private ZombiePool mFemaleZombiePool;
	private TiledTextureRegion mFemaleZombieTexture;
	
	private SharedPreferences mSharedPreferences;
	private boolean mShowHUD;
	private Vibrator mVibrator;
	private boolean mVibrationEnabled;
	/**
	 * Set when a preference changes while paused, so onResumeGame reapplies all settings once.
	 */
	private boolean mPendingSharedPreferenceChanges = false;
	
	/**
	 * Time of the last touch that got past the 100 ms throttle.
	 */
	private long mTouchLastUpdateTime = 0;
	private long mAccelerometerLastUpdateTime = 0;
	private float[] mAccelerometerLastValues = new float[3];

	/**
	 * Builds a camera exactly the size of the display in pixels and attaches the HUD before any
	 * scene exists; setCameraBounds later rescales the visible area by the zoom. PORTRAIT_SENSOR
	 * lets the orientation follow the device, and onConfigurationChanged handles the change.
	 */
	@Override
	public EngineOptions onCreateEngineOptions() {
		// Init the log manager
		setLogTagPrefix(LOG_TAG_PREFIX);
		
		// Create and init resources
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Kept because setCameraBounds reads the display metrics again on every rotation or
		// resize.
		mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		mDisplay.getMetrics(metrics);
		mCamera = new Camera(0, 0, metrics.widthPixels, metrics.heightPixels);
		mCamera.setResizeOnSurfaceSizeChanged(true);
		mCamera.setSurfaceSize(0, 0, metrics.widthPixels, metrics.heightPixels);
		mHUD = new HUD();
		mCamera.setHUD(mHUD);
		return new EngineOptions(true, ScreenOrientation.PORTRAIT_SENSOR, new FillResolutionPolicy(), mCamera);
	}

	/**
	 * Loads the five texture packs synchronously and only then signals completion; a pack whose
	 * XML fails to parse yields null, and that null reaches the sprite and pool constructors in
	 * onCreateScene.
	 */
	@Override
	public void onCreateResources(IGameInterface.OnCreateResourcesCallback pOnCreateResourcesCallback) throws IOException {
		// Load all the bitmaps
		mBackgroundTexture = getTexture("background_spritesheet", BackgroundSpritesheet.BACKGROUND_ID);
		mKillsIconTexture = getTexture("kills_icon_spritesheet", KillsIconSpritesheet.KILLS_ICON_ID);
		// The digits, male and female sheets are tiled textures whose tile order follows the
		// pack's region ids.
		mDigitsTexture = getTiledTexture("digits_spritesheet");
		mMaleZombieTexture = getTiledTexture("male_zombie_spritesheet");
		mFemaleZombieTexture = getTiledTexture("female_zombie_spritesheet");
		pOnCreateResourcesCallback.onCreateResourcesFinished();
	}

	/**
	 * Order matters here: the pools come first because generateZombie needs them, and settings are
	 * read before setCameraBounds and the first spawns so zombies are placed inside the zoomed
	 * camera area. Two repeating timers on the scene then keep the population topped up and
	 * animate the counter.
	 */
	@Override
	public void onCreateScene(IGameInterface.OnCreateSceneCallback pOnCreateSceneCallback)	throws IOException {
		// Each pool allocates zombies of one type, so recycleZombie can return a zombie to its
		// pool by type.
		mMaleZombiePool = new ZombiePool(Zombie.TYPE_MALE, mMaleZombieTexture, getEngine().getVertexBufferObjectManager());
		mFemaleZombiePool = new ZombiePool(Zombie.TYPE_FEMALE, mFemaleZombieTexture, getEngine().getVertexBufferObjectManager());
		mNumZombies = NUM_ZOMBIES_DEFAULT;
		mNumZombiesKilled = 0;
		mNumZombiesKilledDisplayed = 0;
		
		// Set the iso projection to 2:1
		IsoWorld.setProjection(IsoWorld.TOPDOWN_PROJECTION);
		
		// Set the scene to be centered at the center of the camera to make resizing easier
		mScene = new IsoScene(mCamera.getCenterX(), mCamera.getCenterY());
		
		// Background
		mBackgroundSprite = new Sprite(0, 0, mBackgroundTexture, getEngine().getVertexBufferObjectManager());
		// The background is set rather than attached as a child, so it does not count toward the
		// zombie limit in generateZombie.
		mScene.setBackground(new SpriteBackground(mBackgroundSprite));
		
		// Kills icon
		mKillsIconSprite = new Sprite(50, -100, mKillsIconTexture, getEngine().getVertexBufferObjectManager());
		mHUD.attachChild(mKillsIconSprite);
		
		// Kill count digits
		mDigits = new ArrayList<TiledSprite>();
		for (int i = 0; i < 10; i++) {
			// Each digit gets its own deepCopy of the region so its tile index changes
			// independently; digits are spaced 30 units apart starting at x = 100.
			TiledSprite digit = new TiledSprite(100 + i * 30, -100, mDigitsTexture.deepCopy(), getEngine().getVertexBufferObjectManager());
			if (i == 0) {
				digit.setCurrentTileIndex(1); // show 0 in the first digit
			} else {
				digit.setCurrentTileIndex(0); // hide the other higher digits
			}
			mHUD.attachChild(digit);
			mDigits.add(digit);
		}
		
		// Init settings
		mSharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		// Num zombies
		mNumZombies = Integer.parseInt(mSharedPreferences.getString("sprite_count", String.valueOf(NUM_ZOMBIES_DEFAULT)));
		// Camera zoom
		mCameraZoom = mSharedPreferences.getBoolean("zoom_camera", false)	// default is zoom out
				? CAMERA_ZOOM_IN : CAMERA_ZOOM_OUT;
		// Sizes the camera view and the background now that both exist.
		setCameraBounds();
		// HUD display
		mShowHUD = mSharedPreferences.getBoolean("show_hud", true);
		mHUD.setVisible(mShowHUD);
		// Vibration
		mVibrationEnabled = mSharedPreferences.getBoolean("enable_vibration", true);
		// From now on a change to any key calls onSharedPreferenceChanged.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		
		// Generate initial zombies
		for (int i = 0; i < mNumZombies; i++) {
            // Each call adds one zombie while the scene is below the limit, so this loop normally
            // fills the scene to mNumZombies at once.
            generateZombie();
		}
		
		// Callback to generate more zombies
		mScene.registerUpdateHandler(new TimerHandler(ZOMBIE_GEN_RATE, true, new ITimerCallback()
        {
            public void onTimePassed(final TimerHandler pTimerHandler)
            {
            	// Every 0.25 s one zombie is added if the scene is below mNumZombies, which is how
            	// exploded or off-screen zombies are replaced.
            	generateZombie();
            }
        }));
		
		// Callback to update the kill count display
		mScene.registerUpdateHandler(new TimerHandler(KILL_COUNT_UPDATE_RATE, true, new ITimerCallback()
        {
            public void onTimePassed(final TimerHandler pTimerHandler)
            {
            	// Only posts a step to the update thread; each tick raises the shown count by at
            	// most one.
            	updateKillCountDisplay();
            }
        }));
		
		pOnCreateSceneCallback.onCreateSceneFinished(mScene);
	}

	@Override
	public void onPopulateScene(Scene pScene, IGameInterface.OnPopulateSceneCallback pOnPopulateSceneCallback) throws IOException {
		pOnPopulateSceneCallback.onPopulateSceneFinished();
	}
	
	@Override
	public synchronized void onPauseGame() {
		super.onPauseGame();
		// No shakes are listened for while the wallpaper is hidden; onResumeGame, which also follows
		// the scene's creation, listens again.
		((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(this);
	}

	@Override
	public synchronized void onResumeGame() {
		super.onResumeGame();
		SensorManager sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
		// Accelerometer events start arriving here at the game rate, but onSensorChanged ignores
		// them until the game has loaded.
		sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		// Rereads the preferences file and runs the handler with a null key; the handler never
		// reads the key and compares every setting, so all deferred changes apply in one pass.
		if (mPendingSharedPreferenceChanges) { 
			mSharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			onSharedPreferenceChanged(mSharedPreferences, null);
			mPendingSharedPreferenceChanges = false;
		}
	}

	/**
	 * While paused, only the pending flag is set. Otherwise each setting is compared with its
	 * field, and any change is logged through YGLogManager and applied; setCameraBounds runs on
	 * every call, whichever key changed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pSharedPrefs, String pKey) {
		if (isGamePaused()) {
			mPendingSharedPreferenceChanges = true;
		} else {
			// A count equal to the current one leaves the scene untouched, so no zombies are
			// rebuilt.
			int newNumZombies = Integer.parseInt(pSharedPrefs.getString("sprite_count", String.valueOf(NUM_ZOMBIES_DEFAULT)));
			if (mNumZombies != newNumZombies) {
				YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".preference.zombies." + newNumZombies, "", System.currentTimeMillis());
				mNumZombies = newNumZombies;
				// Changing the count respawns everyone, not only the difference. The scene's
				// children are changed on the update thread, which iterates them.
				getEngine().runOnUpdateThread(new Runnable() {
					@Override
					public void run() {
						removeAllZombies();
						for (int i = 0; i < mNumZombies; i++) {
				            generateZombie();
						}
					}
				});
			}
			// zoom_camera true selects CAMERA_ZOOM_IN (1.0); false selects CAMERA_ZOOM_OUT (0.75).
			if (pSharedPrefs.getBoolean("zoom_camera", false))
			{
				if (mCameraZoom != CAMERA_ZOOM_IN) {
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".preference.zoom.in", "", System.currentTimeMillis());
					mCameraZoom = CAMERA_ZOOM_IN;
				}
			} else {
				if (mCameraZoom != CAMERA_ZOOM_OUT) {
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".preference.zoom.out", "", System.currentTimeMillis());
					mCameraZoom = CAMERA_ZOOM_OUT;
				}
			}
			// Runs even when the zoom did not change, and also rereads the display size.
			setCameraBounds();
			// Toggling visibility hides or shows the whole HUD, icon and digits together.
			if (pSharedPrefs.getBoolean("show_hud", false))
			{
				if (!mShowHUD) {
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".preference.hud.on", "", System.currentTimeMillis());
					mShowHUD = true;
					mHUD.setVisible(true);
				}
			} else {
				if (mShowHUD) {
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".preference.hud.off", "", System.currentTimeMillis());
					mShowHUD = false;
					mHUD.setVisible(false);
				}
			}
			// Only the flag changes here; vibrate reads it on each kill.
			if (pSharedPrefs.getBoolean("enable_vibration", false))
			{
				if (!mVibrationEnabled) {
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".preference.vibrate.on", "", System.currentTimeMillis());
					mVibrationEnabled = true;
				}
			} else {
				if (mVibrationEnabled) {
					YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".preference.vibrate.off", "", System.currentTimeMillis());
					mVibrationEnabled = false;
				}
			}
		}
	}
	
	@Override
	public void onOffsetsChanged(float pOffsetX, float pOffsetY, float pOffsetStepX, float pOffsetStepY,
			int pPixelOffsetX, int pPixelOffsetY) {
		// No need to scroll, everything on one screen
	}
	
	/**
	 * Touches are ignored until the game has loaded and are throttled to one handled event per 100
	 * ms. Only ACTION_DOWN acts: for each scene child and each pointer, a pooled TouchEvent is
	 * converted to scene coordinates and passed to the zombie, which recycles it and explodes if
	 * hit.
	 */
	@Override
	public void onTouchEvent(MotionEvent pEvent) {
        if (isGameLoaded()) {
        	long currentTime = System.currentTimeMillis();
	        // Example: after an event handled at t = 1000 ms, events up to 1100 are dropped. The
	        // timestamp is updated for any action that gets through, so a MOVE at 1150 pushes the
	        // next accepted DOWN past 1250.
	        if (currentTime - mTouchLastUpdateTime > TOUCH_UPDATE_INTERVAL)
	        {
	        	switch (pEvent.getAction())
		        {
		        	case MotionEvent.ACTION_DOWN:
		        		for (int p = 0; p < mScene.getChildCount(); p++)
	        	    	{
		        			// One touch event per pointer
		        			for (int i = 0; i < pEvent.getPointerCount(); i++) {
			    			    TouchEvent touchEvent = TouchEvent.obtain(pEvent.getX(), pEvent.getY(), pEvent.getAction(), pEvent.getPointerId(i), pEvent);
			    			    mCamera.convertSurfaceTouchEventToSceneTouchEvent(touchEvent);
			    			    try {
		    			    		// Exceptions are swallowed so that one failing child does not
		    			    		// stop the loop over the rest.
		    			    		IEntity e = mScene.getChildByIndex(p);
		    			    		if (e instanceof Zombie) {
		    			    			((Zombie)e).onAreaTouched(touchEvent, touchEvent.getX(), touchEvent.getY());
		    			    		}
			    			    } catch (Exception ex) {
			    			        // ignore
			    			    }
		        			}
	        	    	}
		        		break;
		        	case MotionEvent.ACTION_UP:
		        	case MotionEvent.ACTION_MOVE:
			        	break;
		        }
	        	mTouchLastUpdateTime = currentTime;
	        }
        }
	}
	
	@Override
	protected void onTap(int pX, int pY) {
        
    }

	@Override
	public void onScroll(MotionEvent pEvent, float pDistanceX,
			float pDistanceY) {
		// Ignore scroll operations
	}
	
	/**
	 * Acts as a shake detector. Readings are evaluated at most every 100 ms, and a large enough
	 * change calls explode on every zombie; explode does nothing for zombies still spawning or
	 * already exploding. The synchronized block shares its lock with onPauseGame and onResumeGame.
	 */
	@Override
	public void onSensorChanged(SensorEvent pEvent) {
        if (isGameLoaded()) {
	        synchronized (this) {
	        	switch (pEvent.sensor.getType()) {
		    	case Sensor.TYPE_ACCELEROMETER:
		    		long currentTime = System.currentTimeMillis();
		    		long diffTime = (currentTime - mAccelerometerLastUpdateTime);
		    		// The first event has a diffTime equal to the whole clock value, because
		    		// mAccelerometerLastUpdateTime starts at 0; its speed is therefore near zero,
		    		// and it only seeds the stored values.
		    		if (diffTime > ACCELEROMETER_UPDATE_INTERVAL) {
		    			// Shake detection: change of the summed acceleration over the elapsed time
		    			float speed = Math.abs(pEvent.values[SensorManager.DATA_X] + pEvent.values[SensorManager.DATA_Y] + pEvent.values[SensorManager.DATA_Z]
		    					- mAccelerometerLastValues[SensorManager.DATA_X] - mAccelerometerLastValues[SensorManager.DATA_Y] - mAccelerometerLastValues[SensorManager.DATA_Z])
		    					* 10000 / diffTime;
		    			// Example: summed readings of 9.8 and then 21.8 over 120 ms give 12 ×
		    			// 10000 / 120 = 1000, which is not above the threshold; the same change
		    			// over 110 ms gives about 1091 and triggers.
		    			if (speed > ACCELEROMETER_SHAKE_THRESHOLD) {
		    				for (int p = 0; p < mScene.getChildCount(); p++)
	        	        	{
	        			    	 try {
	        			    		IEntity e = mScene.getChildByIndex(p);
	        			    		if (e instanceof Zombie) {
	        			    			((Zombie)e).explode();
	        			    		}
	        			    	} catch (Exception e) {
	        			    		// ignore
	        			    	}
	        	        	}
		    			}
		                mAccelerometerLastUpdateTime = currentTime;
		                // clone keeps a snapshot that is independent of the event's own array.
		                mAccelerometerLastValues = pEvent.values.clone();
		    		}
		    		break;
		    	}
	    	}
        }
	}

	@Override
	public void onAccuracyChanged(Sensor pSensor, int pAccuracy) {
		// Ignore
	}
	
	/**
	 * A rotation or size change swaps the display metrics, so the camera, background and HUD
	 * position are recomputed.
	 */
	@Override
	public void onConfigurationChanged(Configuration pConfig) {
		super.onConfigurationChanged(pConfig);
		setCameraBounds();
	}
	
	// 
	// HELPER FUNCTIONS
	//
	
	/**
	 * Get the specified texture from a spritesheet
	 */
	private TextureRegion getTexture(String pName, int pId) {
		// Loads and binds the whole pack texture on each call and returns the single region with
		// the given id, or null if the XML cannot be parsed.
		TextureRegion textureRegion = null;
		try {
			TexturePack texturePack = new TexturePackLoader(getTextureManager(), "gfx/spritesheets/").loadFromAsset(getAssets(), pName + ".xml");
			texturePack.loadTexture();
			TexturePackTextureRegionLibrary spriteSheet = texturePack.getTexturePackTextureRegionLibrary();
			textureRegion = spriteSheet.get(pId);
		} catch (TexturePackParseException e) {
		}
		return textureRegion;
	}
	
	/**
	 * Get the tiled texture from a spritesheet
	 */
	private TiledTextureRegion getTiledTexture(String pName) {
		// Builds a tiled region from every region in the pack, ordered by id, so tile index i is
		// region id i; returns null if parsing fails.
		TiledTextureRegion tiledTextureRegion = null;
		try {
			TexturePack texturePack = new TexturePackLoader(getTextureManager(), "gfx/spritesheets/").loadFromAsset(getAssets(), pName + ".xml");
			texturePack.loadTexture();
			TexturePackTextureRegionLibrary spriteSheet = texturePack.getTexturePackTextureRegionLibrary();
			// The array is sized by the number of id mappings and filled with get(i) for i from 0,
			// so the ids are expected to run contiguously from 0.
			TexturePackerTextureRegion[] textures = new TexturePackerTextureRegion[spriteSheet.getIDMapping().size()];
			for (int i = 0; i < spriteSheet.getIDMapping().size(); i++) {
				textures[i] = spriteSheet.get(i);
			}
			tiledTextureRegion = new TiledTextureRegion(texturePack.getTexture(), textures);
		} catch (TexturePackParseException e) {
		}
		return tiledTextureRegion;
	}
	
	/**
	 * Sets the camera bounds and base background sprite size
	 */
	private void setCameraBounds() {
		// Recomputes everything from the current display metrics and mCameraZoom: the camera view
		// becomes the screen size divided by the zoom, centered on the camera's current center.
		DisplayMetrics metrics = new DisplayMetrics();
		mDisplay.getMetrics(metrics);
    	if (mCamera != null) {
    		mCamera.setSurfaceSize(0, 0, metrics.widthPixels, metrics.heightPixels);
    		
    		// Set camera to the center of the screen
	        int cameraWidth = Math.round((float)metrics.widthPixels / mCameraZoom);
	        int cameraHeight = Math.round((float)metrics.heightPixels / mCameraZoom);
	        
	        float cameraCenterX = mCamera.getCenterX();
	        float cameraCenterY = mCamera.getCenterY();
	        mCamera.set(cameraCenterX - (cameraWidth / 2), cameraCenterY - (cameraHeight / 2), (cameraWidth / 2) + cameraCenterX, (cameraHeight / 2) + cameraCenterY);
	        
	        // Set size for the background sprite
	        if (mBackgroundSprite != null) {
	        	// Set background to fit whole screen
	        	float finalWidth = (float)metrics.widthPixels / CAMERA_ZOOM_OUT;
	        	float finalHeight = (float)metrics.heightPixels / CAMERA_ZOOM_OUT;
	        	// The width is scaled to the target, and the height by the same factor, but never
	        	// below the target height. Example: a 1000×1500 image with a 960×1707 target
	        	// scales by 0.96 to 960×1440, and the height is then raised to 1707.
	        	float widthMultiplier = finalWidth / mBackgroundSprite.getWidth();
	        	mBackgroundSprite.setWidth(mBackgroundSprite.getWidth() * widthMultiplier);
	        	mBackgroundSprite.setHeight(Math.max(finalHeight, mBackgroundSprite.getHeight() * widthMultiplier));
	        	// Positions the sprite at the midpoint of that area.
	        	mBackgroundSprite.setX(finalWidth / 2);
	        	mBackgroundSprite.setY(finalHeight / 2);
	        }
	        
	        // HUD
	        mHUD.setPosition(0, cameraHeight); // fix position at the top
    	}
	}
	
	/**
	 * Vibrate the phone
	 */
	private void vibrate() {
		// Pattern {0, 50} starts at once and vibrates for 50 ms; repeat index -1 plays it once.
		if (mVibrationEnabled) {
	    	long[] pattern = {0, 50};
	        mVibrator.vibrate(pattern, -1);
		}
	}
	
	/**
	 * Update the kill count display
	 */
	private void updateKillCountDisplay()
    {
    	// Each run, on the update thread, advances the shown count by one if it is behind and then
    	// rewrites digit positions 0 to 8 from its decimal string.
    	getEngine().runOnUpdateThread(new Runnable()
    	{
    		@Override
			public void run()
    		{
    			// Only update if there are pending changes
    			if (mNumZombiesKilledDisplayed < mNumZombiesKilled) {
    				// Example: with three kills pending, three ticks 0.04 s apart show each
    				// intermediate value, taking 0.12 s in all.
    				mNumZombiesKilledDisplayed++; // Count up one at a time
	    			String numZombiesKilledString = Integer.toString(mNumZombiesKilledDisplayed);
	    			
	    			// Position i shows the i-th character from the left, so numbers are
	    			// left-aligned and positions past the string's length are blanked. Example:
	    			// 305 sets tiles 4, 1 and 6 on positions 0 to 2 and tile 0 on positions 3 to
	    			// 8.
	    			for (int i = 0; i < 9; i++) {
	    				if (numZombiesKilledString.length() < i + 1)
	    				{
	    					mDigits.get(i).setCurrentTileIndex(0);	// blank out higher digits
	    				} else {
	    					// Go through each character of the kill count from left to right
		    				String digit = numZombiesKilledString.substring(i, i + 1);
		    				// The tile index is the digit's value plus one, because tile 0 is
		    				// blank.
		    				if (digit.equals("0"))
		    				{
		    					mDigits.get(i).setCurrentTileIndex(1);
		    				} else if (digit.equals("1"))
		    				{
		    					mDigits.get(i).setCurrentTileIndex(2);
		    				} else if (digit.equals("2"))
		    				{
		    					mDigits.get(i).setCurrentTileIndex(3);
		    				} else if (digit.equals("3"))
		    				{
		    					mDigits.get(i).setCurrentTileIndex(4);
		    				} else if (digit.equals("4"))
		    				{
		    					mDigits.get(i).setCurrentTileIndex(5);
		    				} else if (digit.equals("5"))
		    				{
		    					mDigits.get(i).setCurrentTileIndex(6);
		    				} else if (digit.equals("6"))
		    				{
		    					mDigits.get(i).setCurrentTileIndex(7);
		    				} else if (digit.equals("7"))
		    				{
		    					mDigits.get(i).setCurrentTileIndex(8);
		    				} else if (digit.equals("8"))
		    				{
		    					mDigits.get(i).setCurrentTileIndex(9);
		    				} else if (digit.equals("9"))
		    				{
		    					mDigits.get(i).setCurrentTileIndex(10);
		    				}
	    				}
	    			}
    			}
    		}
    	});
    }
	
	/**
	 * Generate a single zombie and spawn it into the world
	 */
	private void generateZombie() {
		// Only scene children count toward the limit, and a zombie leaves the scene only when its
		// queued removal runs, so an exploding zombie holds its slot until it is detached.
		if (mScene.getChildCount() < mNumZombies) {
			Random r = new Random();
			// Take a margin
			int margin = 20;
			// The spawn point is picked in camera coordinates with a 20-unit inset. Example: a
			// camera spanning 0 to 960 gives x from 20 to 939, since nextInt excludes its bound.
			int xMin = Math.round(mCamera.getXMin() + margin);
	        int xMax = Math.round(mCamera.getXMax() - margin);
	        int yMin = Math.round(mCamera.getYMin() + margin);
	        int yMax = Math.round(mCamera.getYMax() - margin);
			int x = xMin + r.nextInt(xMax - xMin);
			int y = yMin + r.nextInt(yMax - yMin);
			
			// Choose type of zombie
			int type;
			// About half the spawns are male and half female.
			if (r.nextFloat() > 0.5f) {
				type = Zombie.TYPE_MALE;
			} else {
				type = Zombie.TYPE_FEMALE;
			}
			
			// Any exception in the conversion, pooling or spawn drops this attempt, and the
			// timer's next call tries again.
			try {
				// Convert screen x,y to iso x,y,z
				float[] s = IsoWorld.screenToSpace(x - mScene.getOriginX(), y - mScene.getOriginY());
				Zombie z = obtainZombie(type, s[0], s[1], 0);
				// A freshly obtained zombie normally has no parent; if it still has one, it is
				// queued for removal instead of spawned, and no zombie is added this round.
				if (!z.hasParent()) {
					mScene.attachChild(z);
					z.spawn();
				} else {
					// Already in the scene, recycle the zombie
					removeZombie(z);
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Remove a zombie safely in the thread and recycle it
	 */
	private void removeZombie(final Zombie pZombie) {
		// Detaching and recycling are deferred to the update thread, and detaching comes first, so
		// a zombie back in its pool is never still attached.
		getEngine().runOnUpdateThread(new Runnable() {
    		@Override
			public void run ()
    		{
    			mScene.detachChild(pZombie);
    			recycleZombie(pZombie);
    		}
    	});
	}
	
	/**
	 * Remove all zombies still in the scene
	 */
	private void removeAllZombies() {
		// Only queues removals, so the child count and indices stay the same while this loop runs.
		for (int p = 0; p < mScene.getChildCount(); p++) {
			try {
				IEntity e = mScene.getChildByIndex(p);
				if (e instanceof Zombie) {
					removeZombie((Zombie)e);
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	/**
	 * Get a zombie from the pool
	 */
	private Zombie obtainZombie(int pZombieType, float isoX, float isoY, float isoZ) {
		// Any type other than TYPE_FEMALE falls back to the male pool; the pool's obtain hook
		// resets the zombie before its iso position is set here.
		Zombie z;
		switch (pZombieType) {
		case Zombie.TYPE_FEMALE:
			z = mFemaleZombiePool.obtainPoolItem();
			break;
		case Zombie.TYPE_MALE:
		default:
			z = mMaleZombiePool.obtainPoolItem();
			break;
		}
		z.setIsoPosition(isoX, isoY, isoZ);
		return z;
	}
	
	/**
	 * Recycle a zombie safely in the update thread
	 * 
	 * @param pZombie
	 */
	private void recycleZombie(Zombie pZombie) {
		// mZombieType was fixed by the pool that allocated the zombie, so each zombie returns to
		// its own pool; any other value is not recycled.
		switch (pZombie.mZombieType) {
		case Zombie.TYPE_FEMALE:
			mFemaleZombiePool.recyclePoolItem(pZombie);
			break;
		case Zombie.TYPE_MALE:
			mMaleZombiePool.recyclePoolItem(pZombie);
			break;
		}
	}
	
	//
	//INNER CLASSES
	//
	
	// ZombiePool
	public class ZombiePool extends GenericPool<Zombie>
    {
		/**
		 * Each pool creates zombies of a single type from one texture region and buffer manager.
		 */
		private final int mZombieType;
		private final TiledTextureRegion mTextureRegion;
		private final VertexBufferObjectManager mVertexBufferObjectManager;
		
        public ZombiePool(int pZombieType, TiledTextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager)
        {
            mZombieType = pZombieType;
            mTextureRegion = pTextureRegion;
            mVertexBufferObjectManager = pVertexBufferObjectManager;
        }

        @Override
        protected Zombie onAllocatePoolItem()
        {
            // Each zombie gets its own deepCopy so that animating one does not change the frame
            // shown by the others.
            return new Zombie(mZombieType, 0, 0, 0, mTextureRegion.deepCopy(), mVertexBufferObjectManager);
        }

        @Override
        protected void onHandleObtainItem(final Zombie pZombie)
        {
            // reset stops the zombie on its last explode frame, clears its motion and disables it
            // until spawn.
            pZombie.reset();
        }
        
        @Override
        protected void onHandleRecycleItem(final Zombie pZombie)
        {
            // Recycled zombies are reset, kept visible and skip updates while they wait in the
            // pool.
            pZombie.reset();
            pZombie.setVisible(true);
            pZombie.setIgnoreUpdate(true);
        }
    }
	
	// Zombie sprite
	public class Zombie extends IsoSprite {
		/**
		 * These constants select the pool in obtainZombie and recycleZombie.
		 */
		public static final int TYPE_MALE = 1;
		public static final int TYPE_FEMALE = 2;

		private static final float SPRITE_REGISTRATION_X = 128.0f;
		private static final float SPRITE_REGISTRATION_Y = 228.0f;
		private static final float SPRITE_TOUCHAREA_X = 79.0f;
		private static final float SPRITE_TOUCHAREA_Y = 55.0f;
		private static final float SPRITE_TOUCHAREA_WIDTH = 100.0f;
		private static final float SPRITE_TOUCHAREA_HEIGHT = 190.0f;
		private static final float WALK_SPEED = 15.0f;	// the speed the zombie walks at
		/**
		 * Frame ranges on one sheet: spawn has 13 frames, walk 24, laugh 4 and explode 21.
		 */
		private static final int SPAWN_ANIM_FRAME_START = 0; 
		private static final int SPAWN_ANIM_FRAME_END = 12;
		private static final int WALK_ANIM_FRAME_START = 13;
		private static final int WALK_ANIM_FRAME_END = 36;
		private static final int LAUGH_ANIM_FRAME_START = 37;
		private static final int LAUGH_ANIM_FRAME_END = 40;
		private static final int EXPLODE_ANIM_FRAME_START = 41;
		private static final int EXPLODE_ANIM_FRAME_END = 61;
		private final int mZombieType;
		private final IsoPhysicsHandler mPhysicsHandler;
		/**
		 * True only between the end of the spawn animation and the start of explode; while false,
		 * touches, shakes, walk and laugh are ignored.
		 */
		private boolean mEnabled;
		
		/**
		 * Starts on the final explode frame and disabled, with a physics handler registered so
		 * that velocities set by walk move it on each update.
		 */
		public Zombie(int pZombieType, float pIsoX, float pIsoY, float pIsoZ, TiledTextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
			super(pIsoX, pIsoY, pIsoZ, SPRITE_REGISTRATION_X, SPRITE_REGISTRATION_Y, pTextureRegion, pVertexBufferObjectManager);
			setTouchArea(SPRITE_TOUCHAREA_X, SPRITE_TOUCHAREA_Y, SPRITE_TOUCHAREA_WIDTH, SPRITE_TOUCHAREA_HEIGHT);
			mZombieType = pZombieType;
			stopAnimation(EXPLODE_ANIM_FRAME_END);
			mPhysicsHandler = new IsoPhysicsHandler(this);
			registerUpdateHandler(mPhysicsHandler);
			mEnabled = false;
		}
		
		/**
		 * Once the background exists, a zombie whose position leaves the band from minus its own
		 * size to the camera size is removed. Example: with a camera 960 wide and a zombie 256
		 * wide, any x below −256 or above 960 removes it.
		 */
		@Override
		protected void onManagedUpdate(final float pSecondsElapsed) {
		    super.onManagedUpdate(pSecondsElapsed);
		    if (mBackgroundSprite != null) {
		    	if (mX < (0.0f - getWidth()) || mX > mCamera.getWidth() || mY < (0.0f - getHeight()) || mY > mCamera.getHeight()) {
			    	remove();
			    }
		    }
		}
		
		/**
		 * onTouchEvent obtains a fresh event for each call and hands it here, so it is recycled at
		 * once; only the coordinates, passed separately, are used afterwards.
		 */
		@Override
		public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
			TouchEvent.recycle(pSceneTouchEvent);
			boolean eventHandled = false;
			if (mEnabled && contains(pTouchAreaLocalX, pTouchAreaLocalY)) {
				explode();
				eventHandled = true;
			}
			return eventHandled;
		}
		
		@Override
	    public void reset() {
			super.reset();
			stopAnimation(EXPLODE_ANIM_FRAME_END);
			// Clears any walking velocity so that a reused zombie starts still.
			mPhysicsHandler.reset();
			mEnabled = false;
	    }
		
		// ===========================================================
		// Methods
		// =========================================================== 
		private void animateFrames(int pStartFrame, int pEndFrame, int pLoopCount, float pPlaybackSpeed, AnimatedSprite.IAnimationListener pAnimationListener) {
			long[] frameDurations = new long[pEndFrame - pStartFrame + 1];
			int frames[] = new int[pEndFrame - pStartFrame + 1];
			for (int i = 0; i < frameDurations.length; i++) {
				frameDurations[i] = Math.round(1000 / ANIMATION_TARGET_FPS / pPlaybackSpeed);
				frames[i] = pStartFrame + i;
			}
			animate(frameDurations, frames, pLoopCount, pAnimationListener);
		}
		
		/**
		 * Each finished walk or laugh calls this again, so an enabled zombie keeps choosing
		 * actions until it explodes. A walk takes an angle from one of four 20-degree bands next
		 * to 0° and 180°, so movement stays close to horizontal.
		 */
		private void randomAction() {
			// Decide what the zombie will do next
			Random r = new Random();
			if (r.nextFloat() < 0.5f) {
				// Laugh 3-4 times
				laugh(r.nextInt(2) + 3);
			} else {
				// walk 1-3 times
				double angle = 0.0f;
				switch (r.nextInt(4)) {
				case 0:
					angle = 0 + r.nextInt(20);
					break;
				case 1:
					angle = 160 + r.nextInt(20);
					break;
				case 2:
					angle = 180 + r.nextInt(20);
					break;
				case 3:
					angle = 340 + r.nextInt(20);
					break;
				}
				
				// Example: an angle of 170° is about 2.967 rad and gives a velocity of about
				// (−14.77, 2.60) at WALK_SPEED 15.
				double baseRadian = (angle / 360) * 2 * Math.PI;
				float walkSpeedX = WALK_SPEED * (float) Math.cos(baseRadian);
				float walkSpeedY = WALK_SPEED * (float) Math.sin(baseRadian);
				walk(walkSpeedX, walkSpeedY, r.nextInt(3) + 1);
			}
		}
		
		/**
		 * Plays the spawn frames without enabling the zombie; the finish listener enables it and
		 * starts the action chain. The random flip is set right after the animation starts.
		 */
		public void spawn() {
			// Spawn zombie
			animateFrames(SPAWN_ANIM_FRAME_START, SPAWN_ANIM_FRAME_END, 0, 1.0f, new AnimatedSprite.IAnimationListener() { 
				@Override
				public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {}

				@Override
				public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {}

				@Override
				public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {}

				@Override
				public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
					mEnabled = true;
					randomAction();
				}
			});
			// Set random flip
			Random r = new Random();
			if (r.nextFloat() > 0.5f) {
				setFlippedHorizontal(true);
			} else {
				setFlippedHorizontal(false);
			}
		}
		
		/**
		 * Sets the velocity before the animation so that motion and frames start together; the
		 * velocity lasts until laugh, explode or reset clears it. A positive X velocity flips the
		 * sprite horizontally.
		 */
		public void walk(float pWalkSpeedX, float pWalkSpeedY, int pLoopCount) {
			if (mEnabled) {
				// Walk
				mPhysicsHandler.setVelocityX(pWalkSpeedX);
				mPhysicsHandler.setVelocityY(pWalkSpeedY);
				animateFrames(WALK_ANIM_FRAME_START, WALK_ANIM_FRAME_END, pLoopCount, 1.0f, new AnimatedSprite.IAnimationListener() { 
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {}
					
					@Override
					public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {}

					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						randomAction();
					}
				});
				// Set the orientation based on the direction of the movement
				if (pWalkSpeedX > 0.0f) {
					setFlippedHorizontal(true);
				} else {
					setFlippedHorizontal(false);
				}
			}
		}
		
		public void laugh(int pLoopCount) {
			if (mEnabled) {
				// Laugh
				mPhysicsHandler.reset();	// Stop walking
				animateFrames(LAUGH_ANIM_FRAME_START, LAUGH_ANIM_FRAME_END, pLoopCount, 1.0f, new AnimatedSprite.IAnimationListener() { 
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {}
	
					@Override
					public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {}
					
					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						randomAction();
					}
				});
			}
		}
		
		/**
		 * The mEnabled check counts each zombie only once, however many taps or shakes reach it;
		 * clearing the flag also makes later walk and laugh calls do nothing.
		 */
		public void explode() {
			if (mEnabled) {
				mNumZombiesKilled += 1;
				
				// Example: the 1000000000th kill resets both counters to 0, so the count never
				// exceeds the nine digits the display rewrites.
				if (mNumZombiesKilled > 999999999)
				{
					mNumZombiesKilled = 0;
					mNumZombiesKilledDisplayed = 0;
				}
				
				vibrate(); 	// Vibrate with kill
				mPhysicsHandler.reset();	// Stop walking
				mEnabled = false;
				// Explode
				animateFrames(EXPLODE_ANIM_FRAME_START, EXPLODE_ANIM_FRAME_END, 0, 2.0f, new AnimatedSprite.IAnimationListener() {
					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {}

					@Override
					public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {}

					@Override
					public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {}

					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						// Remove the zombie from the scene
						remove();
					}
				});
			}
		}
		
		/**
		 * Freezes the sprite on the last explode frame, then queues its detach and recycle; this
		 * runs after the explosion and whenever a zombie leaves the screen.
		 */
		private void remove() {
			stopAnimation(EXPLODE_ANIM_FRAME_END);
			removeZombie(Zombie.this);
		}
	}
}

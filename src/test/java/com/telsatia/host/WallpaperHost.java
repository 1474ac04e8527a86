package com.telsatia.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.telsatia.zombieslivewallpaper.LiveWallpaperService;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.TiledSprite;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Plays Android's part for the wallpaper: it creates the service and its engine, attaches the
 * engine as the system does, gives it a surface, shows it, and passes touches and shakes on.
 */
public class WallpaperHost {

    public final LiveWallpaperService service;
    public final WallpaperService.Engine engine;
    private final ShadowSensorManager mSensors;

    public WallpaperHost() throws Exception {
        service = Robolectric.setupService(LiveWallpaperService.class);
        mSensors = shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
        mSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        engine = service.onCreateEngine();
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe,
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, width(), height());
        engine.onVisibilityChanged(true);
    }

    public static int width() {
        return Host.app().getResources().getDisplayMetrics().widthPixels;
    }

    public static int height() {
        return Host.app().getResources().getDisplayMetrics().heightPixels;
    }

    public void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public SharedPreferences settings() {
        return service.getSharedPreferences(LiveWallpaperService.SHARED_PREFS_NAME, 0);
    }

    public Camera camera() {
        return service.getEngine().getCamera();
    }

    public HUD hud() {
        return ReflectionHelpers.getField(service, "mHUD");
    }

    public int zombies() {
        return service.getEngine().getScene().getChildCount();
    }

    /**
     * Lets engine time pass until the scene holds that many zombies (one spawns each quarter
     * second, and a spawn can miss); fails after ten seconds.
     */
    public void awaitZombies(int count) {
        for (int i = 0; zombies() != count; i++) {
            if (i == 100) {
                throw new AssertionError("zombies: " + zombies() + ", expected " + count);
            }
            pass(100);
        }
    }

    public IEntity zombie(int index) {
        return service.getEngine().getScene().getChildByIndex(index);
    }

    /** The kill counter as the HUD's digits show it. */
    public String counter() {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < hud().getChildCount(); i++) {
            if (hud().getChildByIndex(i) instanceof TiledSprite) {
                int tile = ((TiledSprite) hud().getChildByIndex(i)).getCurrentTileIndex();
                if (tile > 0) {
                    shown.append(tile - 1);
                }
            }
        }
        return shown.toString();
    }

    /** Taps the surface where the scene point lies. */
    public void tapScene(float x, float y) {
        Camera c = camera();
        float sx = (x - c.getXMin()) / (c.getXMax() - c.getXMin()) * width();
        float sy = (1 - (y - c.getYMin()) / (c.getYMax() - c.getYMin())) * height();
        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx, sy, 0));
    }

    /** The centre of a zombie's touch area, in scene coordinates. */
    public float[] touchPoint(IEntity zombie) {
        return zombie.convertLocalCoordinatesToSceneCoordinates(79 + 50, 256 - 55 - 95);
    }

    /** Two accelerometer readings 150 ms apart (the wallpaper times them by the wall clock). */
    public void shake() throws InterruptedException {
        for (float v : new float[] {0, 40}) {
            SensorEvent ev = SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {v, 0, 0}).build();
            Thread.sleep(150);
            mSensors.sendSensorEventToListeners(ev);
        }
    }
}

package com.telvivan.magnifier;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way a phone does, with Robolectric as the host doing only the host's part:
 * a back camera in the camera shadow, CAMERA and WRITE_EXTERNAL_STORAGE granted, external storage
 * mounted and a phone-sized screen; MainActivity is then created, started, resumed and made
 * visible. Run alone (see README) it writes a PNG of the window to target/main-screen.png. The
 * tests start the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Start.PHONE)
public class Start {
    /** 720 x 1280 px. */
    static final String PHONE = "w360dp-h640dp-xhdpi";

    /** The host's part: the phone's camera, granted permissions and mounted storage. */
    static void host() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // SDK 35's Camera.getCameraInfo does not reach the shadow's registered values and reports
        // facing back, orientation 0; registering the same keeps the tests honest about it.
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static ActivityController<MainActivity> launch() {
        host();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Waits until the GL thread has run everything queued before. */
    static void gl(MainActivity activity) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.scene.queueEvent(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("GL thread did not run");
        }
    }

    /**
     * Sets what the GL thread's onSurfaceCreated and onSurfaceChanged would, which never run
     * under Robolectric: the picture textures and the surface size, then the scales from it.
     */
    static void surface(MainActivity activity) throws Exception {
        // The Renderer is a private class of MainActivity, so its textures are set by reflection.
        Object renderer = MainActivity.class.getDeclaredField("renderer").get(activity);
        Method createTexture = EGLES20.class.getDeclaredMethod("createTexture");
        for (String name : new String[]{"bitmapTx", "bitmapAltTx"}) {
            Field texture = renderer.getClass().getDeclaredField(name);
            texture.setAccessible(true);
            texture.set(renderer, createTexture.invoke(renderer));
        }
        activity.screenWidth = 720;
        activity.screenHeight = 1280;
        activity.applyScales();
        gl(activity);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to " + file.getAbsolutePath());
    }
}

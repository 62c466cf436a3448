/*
 * Robolectric tests that drive MainActivity through its buttons, bars, touches, menus and dialogs,
 * then check its fields, the camera's parameters, the saved preferences, written files and started
 * intents. Most tests launch the activity with Start.launch. Some first seed the preferences or
 * camera 0's parameters, which the activity then picks up at start. The static helpers are shared
 * by every test: they advance the main looper's clock so delayed work runs, build multi-pointer
 * touches for the scene, and reach views inside the menu popup. Where the GL thread would act, the
 * test sets the fields it would leave, such as bitmapFreeze, and goes on from there.
 */
package com.telvivan.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;

/**
 * One test for each job of the app, through MainActivity as a phone starts it (Start.launch), up
 * to where the GL thread would take over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.PHONE)
public class JobsTest {

    /**
     * The private preferences file named "MainActivity". Tests write it before launch to seed
     * settings, and read it after controller.pause() to check what the activity stored.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Camera 0's parameters; the camera shadow keeps changes made before the app opens it. */
    static Camera.Parameters cameraParameters() {
        Start.host();
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        // The camera is released before returning so the activity can open camera 0 itself at
        // launch. Callers keep changing the returned object with set() before calling
        // Start.launch.
        camera.release();
        return params;
    }

    /**
     * Makes the camera zoomable with max-zoom 4 and five ratios, for zoom indices 0 to 4. In test
     * 1 the saved zoom 0.5 gives index 2 (0.5 × 4), and in test 4 bar progress 50 also gives index
     * 2. Index 2 is the middle ratio, 200.
     */
    static void zoomable(Camera.Parameters params) {
        params.set("zoom-supported", "true");
        params.set("max-zoom", "4");
        params.set("zoom-ratios", "100,150,200,250,300");
    }

    /**
     * Advances the main looper's clock by millis and runs each task posted to fall due by then.
     * Tests need this wherever the activity finishes a change later, as with the 500 ms freeze
     * delay in test 11.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Takes the listener from the bar's shadow, so a test can call onProgressChanged with fromUser
     * true as a drag would. The thumb is never actually moved.
     */
    static SeekBar.OnSeekBarChangeListener listener(SeekBar bar) {
        return shadowOf(bar).getOnSeekBarChangeListener();
    }

    /**
     * The menu's views sit in the popup's own content tree, not the activity's, so
     * activity.findViewById would not reach them. Test 12 shows this lookup works even when the
     * menu was never opened.
     */
    static View menuView(MainActivity activity, int id) {
        return activity.menuPopup.getContentView().findViewById(id);
    }

    /**
     * The drawable resource id recorded by the shadow when the drawable was made, so icons can be
     * compared with R.drawable ids.
     */
    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** A touch on the scene with one or two pointers at the given pixel positions. */
    static void touch(MainActivity activity, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The arguments are downTime and eventTime (both now), action, pointer count, properties,
        // coords, then metaState, buttonState, x and y precision 1, deviceId, edgeFlags, source
        // and flags, all 0 except the precisions. The event goes straight to the scene view.
        activity.scene.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    /**
     * Fails unless some dialog was shown and is still showing. It returns that dialog so a test
     * can click its buttons by id.
     */
    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * A 40 × 30 single-colour JPEG at quality 90. These sizes are what tests 15 and 16 find again
     * as sourceWidth 40 and sourceHeight 30.
     */
    static void writeJpeg(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    // 1
    @Test
    public void startOpensTheBackCameraWithTheSavedSettings() {
        // Written before launch so the activity starts from them: continuous focus off, tapping
        // focus on, aperture 0.75 and zoom 0.5.
        prefs().edit().putBoolean("continuousFocusOn", false).putBoolean("tappingFocusOn", true)
                .putFloat("aperture", 0.75f).putFloat("zoom", 0.5f).commit();
        Camera.Parameters params = cameraParameters();
        // The largest size, 1280 × 720, is listed neither first nor last. So the asserts below can
        // only pass if the activity chooses by size rather than by position.
        params.set("preview-size-values", "320x240,1280x720,640x480");
        params.set("focus-mode-values", "auto,continuous-picture");
        params.set("focus-mode", "continuous-picture");
        zoomable(params);

        MainActivity activity = Start.launch().get();

        // The linked resources, through the ids pinned to R.java.
        assertEquals("Magnifier", activity.getString(R.string.app_name));
        Camera.Parameters set = activity.camera.getParameters();
        assertEquals(0, activity.cameraId);
        assertEquals(1280, set.getPreviewSize().width);
        assertEquals(720, set.getPreviewSize().height);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, set.getFocusMode());
        // Aperture 0.75 maps to exposure compensation 3 in the shadow's range of −6 to 6, the same
        // value test 6 gets from bar progress 75.
        assertEquals(3, set.getExposureCompensation());
        assertEquals(2, set.getZoom());
        assertTrue(shadowOf(activity.camera).isPreviewing());
        assertEquals(0, activity.sourceRotation);

        assertEquals(View.VISIBLE, activity.showButton.getVisibility());
        assertEquals(View.VISIBLE, activity.freezeButton.getVisibility());
        // The menu button stays hidden until the controls are shown (test 3). The ad view is
        // visible unless the show_ads setting hides it (test 21).
        assertEquals(View.INVISIBLE, activity.menuButton.getVisibility());
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
        assertNotNull(activity.soundPool);
    }

    // 2
    @Test
    public void refusingTheCameraClosesTheApp() {
        // Built directly rather than through Start.launch, so the camera permission is not granted
        // and the activity has to ask for it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isFinishing());

        // A denial is delivered straight to the callback. The activity must then finish without
        // showing any dialog.
        activity.onRequestPermissionsResult(1234, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        // The controller is taken through pause, stop and destroy before the test ends.
        controller.pause().stop().destroy();
    }

    // 3
    @Test
    public void showButtonAndMenuKeyToggleTheControls() {
        MainActivity activity = Start.launch().get();

        activity.showButton.performClick();
        // The show and hide steps complete later, so 500 ms of looper time passes before their
        // results are checked.
        idle(500);
        assertTrue(activity.showButton.isSelected());
        for (View view : activity.controlsTop) {
            // FEATURE_CAMERA_FLASH is not set here, unlike in test 10. So only the lamp button in
            // the top row is GONE, and every other top control shows.
            assertEquals(view == activity.lampButton ? View.GONE : View.VISIBLE, view.getVisibility());
        }
        assertEquals(View.VISIBLE, activity.apertureBarFrame.getVisibility());
        assertEquals(View.VISIBLE, activity.magnificationBarFrame.getVisibility());
        assertEquals(View.INVISIBLE, activity.shareButton.getVisibility());

        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle(500);
        assertFalse(activity.showButton.isSelected());
        assertEquals(View.INVISIBLE, activity.menuButton.getVisibility());
        assertEquals(View.INVISIBLE, activity.rotateButton.getVisibility());
        assertEquals(View.INVISIBLE, activity.magnificationBarFrame.getVisibility());
        assertEquals(View.VISIBLE, activity.freezeButton.getVisibility());
    }

    // 4
    @Test
    public void magnificationBarZoomsTheLiveCameraAndMagnifiesAFrozenFrame() {
        zoomable(cameraParameters());
        MainActivity activity = Start.launch().get();
        MagnifierSeekBar bar = activity.magnificationBar;

        // With the camera live, progress 50 drives the device zoom (index 2) and leaves the
        // picture magnification mag at 1.
        listener(bar).onProgressChanged(bar, 50, true);
        assertEquals(2, activity.camera.getParameters().getZoom());
        assertEquals(1f, activity.mag, 0f);
        assertEquals(activity.colorZero, bar.colorZero);

        // Freezing switches the bar's colorZero from the activity's colorZero to colorOne.
        activity.freezeButton.performClick();
        assertEquals(activity.colorOne, bar.colorZero);
        listener(bar).onProgressChanged(bar, 50, true);
        // Once frozen, the same progress 50 magnifies the frame itself: mag becomes √20 ≈ 4.472.
        // The device zoom stays at 2 and the bar keeps progress 50.
        assertEquals(Math.sqrt(20), activity.mag, 1e-4);
        assertEquals(2, activity.camera.getParameters().getZoom());
        assertEquals(50, bar.getProgress());
    }

    // 5
    @Test
    public void dragAndPinchPanMagnifyAndMoveTheLoupe() throws Exception {
        MainActivity activity = Start.launch().get();
        Start.surface(activity);

        // One finger from the centre 72 px right: 0.2 screen units.
        touch(activity, MotionEvent.ACTION_DOWN, 360, 640);
        // The scene's half width is 360 px, so a 72 px drag is 72 / 360 = 0.2.
        touch(activity, MotionEvent.ACTION_MOVE, 432, 640);
        assertEquals(0.2f, activity.xPos, 1e-5);
        touch(activity, MotionEvent.ACTION_UP, 432, 640);
        // Past the source's edge the pan stops at its limit: the 4:3 source on the 9:16 screen
        // reaches 64/27 of the screen's half width.
        touch(activity, MotionEvent.ACTION_DOWN, 0, 640);
        touch(activity, MotionEvent.ACTION_MOVE, 720, 640);
        // This drag asks for 0.2 + 720 / 360 = 2.2, but xPos stops at 64/27 − 1 ≈ 1.370.
        assertEquals(64f / 27f - 1f, activity.xPos, 1e-5);
        touch(activity, MotionEvent.ACTION_UP, 720, 640);

        // Two fingers moving apart to twice their distance.
        touch(activity, MotionEvent.ACTION_MOVE, 260, 640, 460, 640);
        touch(activity, MotionEvent.ACTION_MOVE, 160, 640, 560, 640);
        assertEquals(2f, activity.mag, 1e-5);
        touch(activity, MotionEvent.ACTION_UP, 560, 640);

        // The first click turns on the normal loupe with radius 0.7 (see test 8). The pause lets
        // it finish appearing.
        activity.loupeButton.performClick();
        idle(500);
        // A finger on the loupe's rim (0.7 from its centre) drags the loupe, not the picture.
        float xPos = activity.xPos;
        // 612 − 360 = 252 px is 252 / 360 = 0.7 of the half width, exactly on the rim of a loupe
        // of radius 0.7 centred on the screen.
        touch(activity, MotionEvent.ACTION_DOWN, 612, 640);
        touch(activity, MotionEvent.ACTION_MOVE, 648, 640);
        // loupeMark 1 marks a loupe drag. The 36 px move gives 36 / 360 = 0.1 to xPosLoupe and
        // leaves xPos as it was.
        assertEquals(1, activity.loupeMark);
        assertEquals(0.1f, activity.xPosLoupe, 1e-5);
        assertEquals(xPos, activity.xPos, 0f);
        touch(activity, MotionEvent.ACTION_UP, 648, 640);

        // Two fingers on the rim resize the loupe.
        touch(activity, MotionEvent.ACTION_MOVE, 360, 640 - 0.7f * 360, 360, 640 + 0.7f * 360);
        touch(activity, MotionEvent.ACTION_MOVE, 360, 640 - 0.77f * 360, 360, 640 + 0.77f * 360);
        assertEquals(0.77f, activity.radiusLoupe, 1e-4);
    }

    // 6
    @Test
    public void apertureBarSetsTheExposureCompensation() {
        MainActivity activity = Start.launch().get();
        ApertureSeekBar bar = activity.apertureBar;

        // Progress 0, 75 and 100 give −6, 3 and 6, points on one straight line from −6 to 6. At
        // 100 the stored aperture is 1.
        listener(bar).onProgressChanged(bar, 75, true);
        assertEquals(3, activity.camera.getParameters().getExposureCompensation());
        listener(bar).onProgressChanged(bar, 0, true);
        assertEquals(-6, activity.camera.getParameters().getExposureCompensation());
        listener(bar).onProgressChanged(bar, 100, true);
        assertEquals(6, activity.camera.getParameters().getExposureCompensation());
        assertEquals(1f, activity.aperture, 0f);
    }

    // 7
    @Test
    public void colorButtonCyclesTheModesAndHintsThePatternAmplifierOnce() {
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        // After click i the expected icon is icons[i − 1] and the mode is i % 4. Four clicks cycle
        // the mode 1, 2, 3 and back to 0, the positive icon.
        int[] icons = {R.drawable.negative, R.drawable.grayscale, R.drawable.pattern_amlifier, R.drawable.positive};

        for (int i = 1; i <= 4; i++) {
            activity.colorButton.performClick();
            assertEquals(i % 4, activity.colorMode);
            assertEquals(icons[i - 1], icon(activity.colorButton));
            // Mode 3, with the pattern amplifier icon, shows its hint once. The do-not-show button
            // closes the dialog and clears showPatternAmplifierInitMessage.
            if (i == 3) {
                Dialog dialog = latestDialog();
                dialog.findViewById(R.id.button_do_not_show).performClick();
                assertFalse(dialog.isShowing());
            }
        }
        assertFalse(activity.showPatternAmplifierInitMessage);
        // Three more clicks reach mode 3 again, but no second dialog is shown, as the count of
        // shown dialogs proves.
        for (int i = 0; i < 3; i++) {
            activity.colorButton.performClick();
        }
        assertEquals(3, activity.colorMode);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Pausing stores the cleared flag.
        controller.pause();
        assertFalse(prefs().getBoolean("showPatternAmplifierInitMessage", true));
    }

    // 8
    @Test
    public void loupeButtonCyclesOffNormalAndDistorting() {
        MainActivity activity = Start.launch().get();

        // The first click gives loupe mode 1, the normal icon, radius 0.7 and magLoupe 2, and
        // shows no hint.
        activity.loupeButton.performClick();
        idle(500);
        assertEquals(1, activity.loupeMode);
        assertEquals(R.drawable.loupe_normal, icon(activity.loupeButton));
        assertEquals(0.7f, activity.radiusLoupe, 1e-6);
        assertEquals(2f, activity.magLoupe, 1e-6);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        activity.loupeButton.performClick();
        // Right after the click distortionLoupe is still 0. It only reaches 0.42857146 once the
        // 500 ms have passed, so the change completes after the click.
        assertEquals(0f, activity.distortionLoupe, 0f);
        idle(500);
        assertEquals(2, activity.loupeMode);
        assertEquals(R.drawable.loupe_distortion, icon(activity.loupeButton));
        assertEquals(0.42857146f, activity.distortionLoupe, 1e-6);
        // The distortion hint is shown in mode 2. Do-not-show clears showDistortionInitDialog.
        latestDialog().findViewById(R.id.button_do_not_show).performClick();
        assertFalse(activity.showDistortionInitDialog);

        SeekBar extent = (SeekBar) menuView(activity, R.id.distortion_extent_bar);
        // Full extent, 100, doubles the distortion from 0.42857146 to 0.85714292.
        listener(extent).onProgressChanged(extent, 100, true);
        assertEquals(0.85714292f, activity.distortionLoupe, 1e-6);

        // A third click returns to mode 0 and the plain loupe icon, with the radius at 0.7.
        activity.loupeButton.performClick();
        idle(500);
        assertEquals(0, activity.loupeMode);
        assertEquals(R.drawable.loupe, icon(activity.loupeButton));
        assertEquals(0.7f, activity.radiusLoupe, 1e-6);
    }

    // 9
    @Test
    public void rotateButtonStepsByQuarterTurnsAndTheSettingHidesIt() {
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();

        // Each click adds a quarter turn: 90, then 180. The button is shown selected once an
        // offset is set.
        activity.rotateButton.performClick();
        idle(500);
        assertEquals(90, activity.sourceRotationOffset);
        assertTrue(activity.rotateButton.isSelected());
        activity.rotateButton.performClick();
        idle(500);
        assertEquals(180, activity.sourceRotationOffset);

        // Unticking the setting hides both the rotate button and its spacer with GONE.
        menuView(activity, R.id.show_rotate_button_box).performClick();
        assertFalse(activity.showRotateButton);
        assertEquals(View.GONE, activity.rotateButton.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rotate_space).getVisibility());

        // Pausing stores both the offset, 180, and the setting.
        controller.pause();
        assertEquals(180, prefs().getInt("sourceRotationOffset", 0));
        assertFalse(prefs().getBoolean("showRotateButton", true));
    }

    // 10
    @Test
    public void lampButtonTurnsTheTorchOnAndOff() {
        // Declared before launch, so the lamp button becomes one of the controls: INVISIBLE while
        // they are hidden, not GONE as in test 3.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainActivity activity = Start.launch().get();
        assertEquals(View.INVISIBLE, activity.lampButton.getVisibility());

        // Clicks alternate the flash mode between torch and off, and the button shows selected
        // while the torch is on.
        activity.lampButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.camera.getParameters().getFlashMode());
        assertTrue(activity.lampButton.isSelected());
        activity.lampButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.camera.getParameters().getFlashMode());
    }

    // 11
    @Test
    public void freezeButtonFreezesAfterTheDelayAndThaws() {
        MainActivity activity = Start.launch().get();
        SeekBar delay = (SeekBar) menuView(activity, R.id.freeze_delay_bar);
        // Bar progress 200 sets freezeDelay to 500 ms.
        listener(delay).onProgressChanged(delay, 200, true);
        assertEquals(500, activity.freezeDelay);

        activity.freezeButton.performClick();
        assertEquals(1, activity.state);
        assertTrue(activity.freezeButton.isSelected());
        // At 400 ms the capture has not been asked for yet; by 600 ms, past the 500 ms delay,
        // createBitmapFreeze is set. A button freeze leaves frameCounterMax at 0, whereas a tap
        // freeze in test 12 sets 3.
        idle(400);
        assertFalse(activity.createBitmapFreeze);
        idle(200);
        // From here the GL thread would capture the frame.
        assertTrue(activity.createBitmapFreeze);
        assertEquals(0, activity.frameCounterMax);

        // As the GL thread would leave it: the frame captured, the preview stopped.
        activity.bitmapFreeze = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        activity.camera.stopPreview();
        activity.cameraRunning = false;
        // With the frame dropped and the camera stopped, a second click thaws. The state and
        // source go back to 0, bitmapFreeze becomes null, and the preview runs again.
        activity.freezeButton.performClick();
        assertEquals(0, activity.state);
        assertEquals(0, activity.sourceMode);
        assertNull(activity.bitmapFreeze);
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }

    // 12
    @Test
    public void tapFocusesTheCameraInTheTappedAreaWithSoundAndFreezes() throws Exception {
        MainActivity activity = Start.launch().get();
        Start.surface(activity);
        // The settings are clicked straight in the popup's content without opening the menu:
        // tapping focus, a custom focus area, and freezing once in focus.
        menuView(activity, R.id.focus_tapping_radio).performClick();
        menuView(activity, R.id.custom_focus_area).performClick();
        menuView(activity, R.id.freeze_when_in_focus).performClick();
        assertTrue(activity.tappingFocusOn);
        assertTrue(activity.customFocusAreaOn);
        assertTrue(activity.freezeWhenInFocusOn);
        ShadowSoundPool sounds = shadowOf(activity.soundPool);

        // A tap at the screen centre asks for auto focus. The focus area is centred, ±105 × ±141
        // in the camera's −1000 to 1000 area coordinates.
        touch(activity, MotionEvent.ACTION_DOWN, 360, 640);
        touch(activity, MotionEvent.ACTION_UP, 360, 640);
        assertTrue(shadowOf(activity.camera).hasRequestedAutoFocus());
        List<Camera.Area> areas = activity.camera.getParameters().getFocusAreas();
        assertEquals(new Rect(-105, -141, 105, 141), areas.get(0).rect);

        // A failed focus plays the fail chirp at left volume 0.025 and does not freeze.
        shadowOf(activity.camera).invokeAutoFocusCallback(false, activity.camera);
        assertEquals(0.025f, sounds.getResourcePlaybacks(R.raw.focus_fail_chirp).get(0).leftVolume, 1e-6);
        assertEquals(0, activity.state);
        // The marker is cleared 250 ms later, on the GL thread, which frees the next tap.
        Start.gl(activity);
        idle(300);
        Start.gl(activity);
        assertFalse(activity.autoFocusOngoing);

        // The second tap, now allowed, succeeds. It plays the success sound at 0.1 and freezes
        // with state 1 and frameCounterMax 3.
        touch(activity, MotionEvent.ACTION_DOWN, 360, 640);
        touch(activity, MotionEvent.ACTION_UP, 360, 640);
        shadowOf(activity.camera).invokeAutoFocusCallback(true, activity.camera);
        assertEquals(0.1f, sounds.getResourcePlaybacks(R.raw.focus_success).get(0).leftVolume, 1e-6);
        assertTrue(activity.freeze);
        assertEquals(1, activity.state);
        assertEquals(3, activity.frameCounterMax);
    }

    // 13
    @Test
    public void saveWritesTheFrozenFrameToTheGallery() {
        MainActivity activity = Start.launch().get();
        // The freeze is started and the frame is then set by hand, as the GL thread would leave
        // it.
        activity.freezeButton.performClick();
        idle(100);
        // The frame the GL thread would have captured.
        activity.bitmapFreeze = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        activity.bitmapFreeze.eraseColor(Color.RED);

        // Saving writes one file whose name ends in " Screen.jpg" into the gallery directory, at
        // the frozen frame's 64 × 48 size.
        activity.saveButton.performClick();

        String[] names = activity.galleryView.getDir().list();
        assertEquals(1, names.length);
        assertTrue(names[0].endsWith(" Screen.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(new File(activity.galleryView.getDir(), names[0]).getPath());
        assertEquals(64, saved.getWidth());
        assertEquals(48, saved.getHeight());
        // The file list is read again, so the gallery counts the new file.
        activity.galleryView.initFiles();
        assertEquals(1, activity.galleryView.getNumberOfFiles());

        // A screenshot that cannot be written is reported as such.
        new File(activity.galleryView.getDir(), names[0]).delete();
        activity.galleryView.getDir().delete();
        activity.galleryView.addBitmap(activity.bitmapFreeze);
        assertEquals("Image could not be saved", ShadowToast.getTextOfLatestToast());
    }

    // 14
    @Test
    public void shareSendsAJpegOfTheScreenThroughAChooser() throws Exception {
        MainActivity activity = Start.launch().get();
        Start.surface(activity);

        // The share image is written as last_shared_image.jpg in the gallery directory before the
        // chooser starts.
        activity.shareButton.performClick();
        Start.gl(activity);
        idle(100);

        File file = new File(activity.galleryView.getDir(), "last_shared_image.jpg");
        assertTrue(file.length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The chooser wraps an ACTION_SEND of image/jpeg whose stream is a file: URI for that same
        // file.
        assertEquals(Uri.parse("file://" + file.getAbsolutePath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // 15
    @Test
    public void galleryShowsBrowsesDeletesAndReturnsToTheCamera() throws Exception {
        // Thumbnails decode at once; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Start.launch().get();
        Start.surface(activity);
        File dir = activity.galleryView.getDir();
        // The dates in the names order the gallery newest first. Position 0 is the 01-03 picture
        // and position 1 the 01-02 picture.
        writeJpeg(new File(dir, "2026-01-01 10.00.00 Screen.jpg"), Color.RED);
        writeJpeg(new File(dir, "2026-01-02 10.00.00 Screen.jpg"), Color.GREEN);
        writeJpeg(new File(dir, "2026-01-03 10.00.00 Screen.jpg"), Color.BLUE);

        // Back closes the gallery and the preview that it stopped runs again.
        activity.galleryButton.performClick();
        assertFalse(shadowOf(activity.camera).isPreviewing());
        idle(100);
        View root = activity.galleryPopup.getContentView().getRootView();
        // Back is sent to the popup's root as a key down and a key up. That closes the popup and
        // the preview runs again.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
        assertFalse(activity.galleryPopup.isShowing());
        assertTrue(shadowOf(activity.camera).isPreviewing());

        activity.galleryButton.performClick();
        assertTrue(activity.galleryPopup.isShowing());
        assertEquals(3, activity.galleryView.getNumberOfFiles());
        assertEquals("2026-01-03 10.00.00 Screen.jpg", activity.galleryView.getName(0));

        // Opening position 1 shows the 01-02 picture: state 2, sourceMode 1, and the 40 px width
        // from writeJpeg.
        activity.galleryView.performItemClick(null, 1, 0);
        assertFalse(activity.galleryPopup.isShowing());
        assertEquals(2, activity.state);
        assertEquals(1, activity.sourceMode);
        assertEquals(1, activity.picturePosition);
        assertEquals(40, activity.sourceWidth);
        assertEquals("2026-01-02 10.00.00 Screen.jpg", activity.pictureText.getText().toString());

        // Browsing right goes to the older picture at position 2 and clears busy once the change
        // is done; browsing left goes back to 1.
        activity.browseRightButton.performClick();
        Start.gl(activity);
        idle(500);
        Start.gl(activity);
        assertEquals(2, activity.picturePosition);
        assertFalse(activity.busy);
        assertEquals("2026-01-01 10.00.00 Screen.jpg", activity.pictureText.getText().toString());
        activity.browseLeftButton.performClick();
        Start.gl(activity);
        idle(500);
        Start.gl(activity);
        assertEquals(1, activity.picturePosition);

        // The trash button opens deletePopup, and clicking its content confirms. After the 01-02
        // file goes, two remain and the 01-01 picture, now next in line, is shown.
        activity.trashButton.performClick();
        assertTrue(activity.deletePopup.isShowing());
        activity.deletePopup.getContentView().performClick();
        idle(500);
        assertFalse(new File(dir, "2026-01-02 10.00.00 Screen.jpg").exists());
        assertEquals(2, activity.galleryView.getNumberOfFiles());
        assertEquals("2026-01-01 10.00.00 Screen.jpg", activity.pictureText.getText().toString());

        activity.galleryButton.performClick();
        // Trash mode is shown by the open-trash icon.
        activity.galleryTrashButton.performClick();
        assertTrue(activity.galleryView.isTrash());
        assertEquals(R.drawable.trash_open, icon(activity.galleryTrashButton));
        // A picture tapped twice in trash mode is deleted and the grid lays out what is left.
        idle(100);
        View first = activity.galleryView.getChildAt(0);
        activity.galleryView.performItemClick(first, 0, 0);
        idle(500);
        activity.galleryView.performItemClick(first, 0, 0);
        idle(500);
        assertFalse(new File(dir, "2026-01-03 10.00.00 Screen.jpg").exists());
        assertEquals(1, activity.galleryView.getChildCount());

        // A tall picture's thumbnail is no smaller than its cell. A view still loading it and
        // reused for a cached picture keeps that picture.
        Bitmap tall = Bitmap.createBitmap(100, 3000, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "2026-01-04 10.00.00 Screen.jpg"))) {
            tall.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.galleryView.initFiles();
        ListAdapter adapter = activity.galleryView.getAdapter();
        // The view made for position 0 is reused for position 1 before its thumbnail arrives. The
        // view's tag, holding the file name, must end up as the 01-01 name, so the late result for
        // position 0 does not replace it.
        ImageView view = (ImageView) adapter.getView(0, null, activity.galleryView);
        adapter.getView(1, view, activity.galleryView);
        idle(100);
        assertEquals("2026-01-01 10.00.00 Screen.jpg", view.getTag());
        adapter.getView(0, view, activity.galleryView);
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().getHeight() >= view.getLayoutParams().height);
        // The tall file is removed again. Leaving the gallery turns trash mode off and keeps the
        // picture shown, state 2.
        new File(dir, "2026-01-04 10.00.00 Screen.jpg").delete();
        activity.galleryExitButton.performClick();
        assertFalse(activity.galleryView.isTrash());
        assertEquals(2, activity.state);

        // The camera button goes back to live view: state and source 0, picturePosition −1, and
        // the preview running.
        activity.cameraButton.performClick();
        assertEquals(0, activity.state);
        assertEquals(0, activity.sourceMode);
        assertEquals(-1, activity.picturePosition);
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }

    // 16
    @Test
    public void aPictureFromAnotherAppIsShownUnderItsName() throws Exception {
        MainActivity activity = Start.launch().get();
        Start.surface(activity);
        activity.galleryButton.performClick();

        // The external button asks another app for any image with ACTION_PICK.
        activity.galleryExternalButton.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        writeJpeg(file, Color.YELLOW);
        Uri uri = Uri.parse("content://com.example.pictures/images/7");
        // The content URI is served by the resolver's shadow: its stream is a yellow 40 × 30 JPEG
        // and its cursor gives the display name.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        shadowOf(activity.getContentResolver()).setCursor(uri, new NameCursor("Holiday.jpg"));

        // Delivering the pick closes the gallery and shows the picture in state 2. picturePosition
        // is −1 because it is not a gallery file, the height is 30 from writeJpeg, and the caption
        // is the provider's name.
        shadowOf(activity).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(uri));

        assertFalse(activity.galleryPopup.isShowing());
        assertEquals(2, activity.state);
        assertEquals(-1, activity.picturePosition);
        assertEquals(30, activity.sourceHeight);
        assertEquals("Holiday.jpg", activity.pictureText.getText().toString());
    }

    // 17
    @Test
    public void settingsChangeTheirFieldsAndSurviveAPauseAndResume() {
        // Zoom and both focus modes are made available before launch, so the focus and zoom
        // settings act on the camera.
        Camera.Parameters params = cameraParameters();
        zoomable(params);
        params.set("focus-mode-values", "auto,continuous-picture");
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        activity.menuButton.performClick();
        assertTrue(activity.menuPopup.isShowing());
        // The settings tab shows and the info tab is hidden.
        menuView(activity, R.id.menu_settings_button).performClick();
        assertEquals(View.VISIBLE, menuView(activity, R.id.menu_settings_view).getVisibility());
        assertEquals(View.INVISIBLE, menuView(activity, R.id.menu_info_view).getVisibility());

        // Each click flips one setting. Tapping focus puts the camera in auto focus, and the
        // original background radio gives colorBackground 1.
        menuView(activity, R.id.focus_tapping_radio).performClick();
        menuView(activity, R.id.sound_effects).performClick();
        menuView(activity, R.id.original_background_radio).performClick();
        menuView(activity, R.id.brigh_screen).performClick();
        menuView(activity, R.id.keep_camera_on_when_not_shown).performClick();
        menuView(activity, R.id.use_device_zoom).performClick();
        SeekBar volume = (SeekBar) menuView(activity, R.id.sound_volume_bar);
        listener(volume).onProgressChanged(volume, 100, true);
        SeekBar area = (SeekBar) menuView(activity, R.id.custom_focus_area_bar);
        listener(area).onProgressChanged(area, 100, true);

        assertTrue(activity.tappingFocusOn);
        assertFalse(activity.continuousFocusOn);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, activity.camera.getParameters().getFocusMode());
        assertFalse(activity.soundEffectsOn);
        assertEquals(1, activity.colorBackground);
        assertFalse(activity.brightScreen);
        // With bright screen off, the window brightness is the activity's screenBrightness.
        assertEquals(activity.screenBrightness, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(activity.keepCameraOnWhenNotShown);
        assertFalse(activity.useZoom);
        assertEquals(1f, activity.soundVolume, 1e-6);
        // Focus-area progress 100 gives focusAreaSize 0.6. The volume bar is disabled while sound
        // effects are off.
        assertEquals(0.6f, activity.focusAreaSize, 1e-6);
        assertFalse(menuView(activity, R.id.sound_volume_bar).isEnabled());

        // Using the device menu key removes the show button entirely (GONE).
        menuView(activity, R.id.use_device_menu_key).performClick();
        assertTrue(activity.useMenuKey);
        assertEquals(View.GONE, activity.showButton.getVisibility());
        // The continuous radio switches the camera to continuous-picture; tapping is chosen again
        // after it, so that is what must survive the pause.
        menuView(activity, R.id.focus_continuously_radio).performClick();
        assertTrue(activity.continuousFocusOn);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, activity.camera.getParameters().getFocusMode());
        menuView(activity, R.id.focus_tapping_radio).performClick();

        menuView(activity, R.id.menu_info_button).performClick();
        assertEquals(View.VISIBLE, menuView(activity, R.id.menu_info_view).getVisibility());
        assertEquals("Share image", ((TextView) menuView(activity, R.id.info_share)).getText().toString());
        // Menu exit is called with a null view and must still close the popup.
        activity.onMenuExit(null);
        assertFalse(activity.menuPopup.isShowing());

        // Pausing stores the settings and resuming restores them. The checks cover both the
        // preferences and the restored widgets: the volume bar at 100, sound effects unticked and
        // the original background radio checked.
        controller.pause().resume();
        assertFalse(prefs().getBoolean("soundEffectsOn", true));
        assertEquals(1f, prefs().getFloat("soundVolume", 0f), 1e-6);
        assertTrue(activity.tappingFocusOn);
        assertFalse(activity.useZoom);
        assertEquals(0.6f, activity.focusAreaSize, 1e-6);
        assertEquals(100, volume.getProgress());
        assertFalse(((SettingsCheckBox) menuView(activity, R.id.sound_effects)).isChecked());
        assertTrue(((SettingsRadioButton) menuView(activity, R.id.original_background_radio)).isChecked());
    }

    // 18
    @Test
    public void miscButtonsStartTheirIntents() {
        MainActivity activity = Start.launch().get();
        activity.menuButton.performClick();
        menuView(activity, R.id.menu_misc_button).performClick();
        assertEquals(View.VISIBLE, menuView(activity, R.id.menu_misc_view).getVisibility());
        android.view.ViewGroup misc = (android.view.ViewGroup) menuView(activity, R.id.misc_view);

        // The misc view's first child opens a market search for the activity's company.
        misc.getChildAt(0).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("market://search?q=pub:" + activity.company, more.getDataString());

        // The second child shares text ending with the app's package id.
        misc.getChildAt(1).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.telvivan.magnifier"));

        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // An activity is registered for SENDTO mailto: before the third child is clicked. The next
        // started intent then carries activity.email as its first recipient.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(mailto, new android.content.pm.ResolveInfo() {{
            activityInfo = new android.content.pm.ActivityInfo();
            activityInfo.packageName = "mail";
            activityInfo.name = "Mail";
        }});
        misc.getChildAt(2).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(activity.email, email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    // 19
    @Test
    public void backAsksAndClosesOnlyWhenConfirmed() {
        MainActivity activity = Start.launch().get();

        // Back calls finish() (on Android 12 and later it moves a root activity's task back
        // instead, so the test calls finish() as Back did on the app's target).
        activity.finish();
        Dialog dialog = latestDialog();
        // Choosing not to close dismisses the dialog, and the activity keeps running.
        dialog.findViewById(R.id.button_do_not_close_the_app).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.finish();
        // The close button is what actually finishes the activity.
        latestDialog().findViewById(R.id.button_close_the_app).performClick();
        assertTrue(activity.isFinishing());
    }

    // 20
    @Test
    public void startDialogsChainToTheGesturesHint() throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        // The checks that onSurfaceCreated would make on the GL thread, which then starts the
        // chain from onSurfaceChanged.
        activity.hasOpenGLCamera = true;
        activity.testOpenGLCameraMessage = true;
        activity.lowPrecision = false;
        activity.testLowPrecisionMessage = true;
        // The method is private, so it is reached by reflection and can be called twice.
        Method start = MainActivity.class.getDeclaredMethod("startDialogsWhenComplete");
        start.setAccessible(true);
        start.invoke(activity);

        // With these fields set, the chain shows the gestures hint: the gesture message with the
        // magnification-control icon.
        Dialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.gesture_control_init_message),
                ((TextView) dialog.findViewById(R.id.dialog_gestures_message)).getText().toString());
        assertEquals(R.drawable.gestures_magnification_control, icon((ImageView) dialog.findViewById(R.id.dialog_gestures_icon)));
        // Do-not-show clears showGesturesInitMessage. A second run of the chain then shows no new
        // dialog, so exactly one was shown.
        dialog.findViewById(R.id.button_do_not_show).performClick();
        assertFalse(activity.showGesturesInitMessage);
        start.invoke(activity);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Pausing stores the cleared flag.
        controller.pause();
        assertFalse(prefs().getBoolean("showGesturesInitMessage", true));
    }

    // 21
    @Test
    public void showAdsSettingShowsAndHidesTheAdView() {
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.adView.getVisibility());

        activity.menuButton.performClick();
        // Unticking show_ads hides the ad view and closes the menu as well.
        menuView(activity, R.id.show_ads).performClick();
        assertEquals(View.GONE, activity.adView.getVisibility());
        assertFalse(activity.menuPopup.isShowing());

        // The hidden ad view stays hidden across a pause and resume, and ticking the setting again
        // shows it.
        controller.pause().resume();
        assertEquals(View.GONE, activity.adView.getVisibility());
        menuView(activity, R.id.show_ads).performClick();
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
    }

    // 22
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shadersDeclareEveryUniformTheRendererLooksUp() throws Exception {
        MainActivity activity = Start.launch().get();
        // Each name must be declared in the shaders as written here.
        String[] uniforms = {"cameraTx", "bitmapTx", "cM", "transform", "sourceMode", "screenScale", "sourceScale",
                "pos", "mag", "loupeMode", "posLoupe", "magLoupe", "radiusLoupe", "distortionLoupe", "colorMode",
                "colorBackground", "colorMatrix", "collect", "showFocus", "posFocus", "sizeFocus"};
        // The vertex and pixel shader sources are joined so each uniform may be declared in either
        // one.
        String shaders = read(activity, R.raw.screen_vs) + read(activity, R.raw.source_ps);
        assertTrue(shaders.contains("attribute vec2 vxPos;"));
        for (String uniform : uniforms) {
            // (?s) lets . match line breaks, so the declaration may be anywhere. It must read
            // "uniform", a type, the name and ";" with single spaces. The failing uniform's name
            // is the assert message.
            assertTrue(uniform, shaders.matches("(?s).*uniform \\w+ " + uniform + ";.*"));
        }
        // A picture that cannot be decoded gives no mipmapped texture.
        assertNull(new EGLES20().createTextureWithMipmap(new File(activity.getCacheDir(), "missing.png").getPath()));
    }

    /** A provider's answer with one row holding the display name, or no row for null. */
    static class NameCursor extends BaseCursor {
        /**
         * The name given for the single row; null gives a cursor with no row.
         */
        final String name;

        NameCursor(String name) {
            this.name = name;
        }

        @Override
        public boolean moveToFirst() {
            // Only a non-null name gives a row to move to.
            return name != null;
        }

        @Override
        public int getColumnIndex(String column) {
            // Only DISPLAY_NAME is a known column, at index 0; any other column gives −1.
            return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1;
        }

        @Override
        public String getString(int column) {
            // Returns the name for any column index.
            return name;
        }

        @Override
        public void close() {}
    }

    /**
     * Reads a whole raw resource as one string. With the \A delimiter the Scanner's first token is
     * the entire stream. An empty resource has no token, so next() throws. Both the stream and the
     * scanner close when the try ends.
     */
    static String read(Context context, int id) throws Exception {
        try (InputStream in = context.getResources().openRawResource(id); Scanner scanner = new Scanner(in).useDelimiter("\\A")) {
            return scanner.next();
        }
    }
}

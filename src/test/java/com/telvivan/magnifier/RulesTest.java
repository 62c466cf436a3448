/*
 * Robolectric tests of MainActivity's numeric rules: how pan and magnification are clamped, what a
 * pinch keeps fixed, the loupe hit test, the magnification and volume bars, focus areas, camera
 * setup, the gallery list and file names. Each test starts the activity through Start.launch, sets
 * fields directly or sends touches and bar changes through the JobsTest helpers, then reads fields
 * or camera parameters back. Tests that touch the screen call Start.surface first, because the GL
 * callbacks that set screen size and scales never run here. Camera parameters are changed before
 * launch so that setup reads them.
 */
package com.telvivan.magnifier;

import static com.telvivan.magnifier.JobsTest.cameraParameters;
import static com.telvivan.magnifier.JobsTest.listener;
import static com.telvivan.magnifier.JobsTest.menuView;
import static com.telvivan.magnifier.JobsTest.prefs;
import static com.telvivan.magnifier.JobsTest.touch;
import static com.telvivan.magnifier.JobsTest.writeJpeg;
import static com.telvivan.magnifier.JobsTest.zoomable;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.PHONE)
public class RulesTest {

    @Test
    public void checkPosKeepsTheSourceOverTheScreen() {
        MainActivity activity = Start.launch().get();
        // The expected results fit a bound of the maximum minus 1/mag on each axis: with mag 2,
        // xPos 5 becomes 1.125 - 0.5 = 0.625 and yPos -5 becomes -(1 - 0.5) = -0.5.
        activity.xScreenMaxSource = 1.125f;
        activity.yScreenMaxSource = 1f;

        activity.mag = 2f;
        activity.xPos = 5f;
        activity.yPos = -5f;
        activity.checkPos();
        assertEquals(0.625f, activity.xPos, 1e-6);
        assertEquals(-0.5f, activity.yPos, 1e-6);

        // At mag 1 the x bound shrinks to 1.125 - 1 = 0.125, so the earlier 0.625 is pulled in,
        // and the y range collapses to 0, so 0.3 must land on exactly 0.
        activity.mag = 1f;
        activity.yPos = 0.3f;
        activity.checkPos();
        assertEquals(0.125f, activity.xPos, 1e-6);
        assertEquals(0f, activity.yPos, 0f);
    }

    @Test
    public void pinchKeepsThePointUnderTheFingersOrTheLoupeCentre() {
        MainActivity activity = Start.launch().get();
        // Maxima this large keep checkPos from clamping any of the pans computed below.
        activity.xScreenMaxSource = activity.yScreenMaxSource = 4f;

        // Loupe off: the source point under the midpoint 0.5 stays there, 2 * (0.5 - 0.25).
        activity.changeMagPos(2f, 0.5f, 0f, 0f, 0f);
        assertEquals(2f, activity.mag, 1e-6);
        assertEquals(-0.25f, activity.xPos, 1e-6);

        // Both fingers outside the loupe: the point under its centre stays.
        activity.loupeMode = 1;
        // Mark 2 for both fingers means both are outside the loupe, and before records the source
        // point under the loupe centre.
        activity.xPosLoupe = 0.4f;
        activity.loupeMark0 = activity.loupeMark1 = 2;
        float before = activity.xPosLoupe / activity.mag - activity.xPos;
        activity.changeMagPos(1.5f, 0f, 0f, 0f, 0f);
        // The pinch factor multiplies the earlier mag: 2 * 1.5 = 3.
        assertEquals(3f, activity.mag, 1e-6);
        assertEquals(before, activity.xPosLoupe / activity.mag - activity.xPos, 1e-6);

        // Both on the rim: the loupe grows and follows the midpoint.
        activity.loupeMark0 = activity.loupeMark1 = 1;
        // The rim radius 0.7 grows by the factor, 0.7 * 1.5 = 1.05, and the loupe centre moves
        // from 0.4 by the 0.1 passed, to 0.5.
        activity.changeMagPos(1.5f, 0f, 0f, 0.1f, 0f);
        assertEquals(1.05f, activity.radiusLoupe, 1e-6);
        assertEquals(0.5f, activity.xPosLoupe, 1e-6);

        // Otherwise the loupe's magnification changes, never below 1.
        activity.loupeMark1 = 0;
        // A factor of 0.25 would take the loupe below 1, so magLoupe stops at 1, while mag keeps
        // its 3.
        activity.changeMagPos(0.25f, 0f, 0f, 0f, 0f);
        assertEquals(1f, activity.magLoupe, 0f);
        assertEquals(3f, activity.mag, 1e-6);
    }

    @Test
    public void loupeHitTestTellsRimInsideAndOutside() throws Exception {
        MainActivity activity = Start.launch().get();
        // The screen is now 720 x 1280, so its centre is (360, 640) and one screen-scale unit is
        // 360 px.
        Start.surface(activity);
        activity.loupeMode = 1;

        // In screen-scale units from the centre: 0.65 is within 0.1 of the 0.7 rim.
        float[] distances = {0f, 0.55f, 0.65f, 0.79f, 0.85f};
        int[] marks = {0, 0, 1, 1, 2};
        for (int i = 0; i < distances.length; i++) {
            // For example, 0.65 becomes 594 px: inside the 0.7 rim but within 0.1 of it, hence
            // mark 1; 0.85 lies past 0.8, hence mark 2.
            touch(activity, MotionEvent.ACTION_DOWN, 360 + distances[i] * 360, 640);
            assertEquals("at " + distances[i], marks[i], activity.loupeMark);
            // Lifting after each press lets the next press start a fresh hit test.
            touch(activity, MotionEvent.ACTION_UP, 360, 640);
        }

        // Inside, a drag pans by delta / mag / magLoupe; outside, by delta / mag.
        touch(activity, MotionEvent.ACTION_DOWN, 360, 640);
        // 72 px is 0.2 units; 0.2 yielding 0.1 means mag times magLoupe is 2 here.
        touch(activity, MotionEvent.ACTION_MOVE, 432, 640);
        assertEquals(0.1f, activity.xPos, 1e-5);
        touch(activity, MotionEvent.ACTION_UP, 432, 640);
        touch(activity, MotionEvent.ACTION_DOWN, 720, 640);
        touch(activity, MotionEvent.ACTION_MOVE, 648, 640);
        // Pressing at 720 px is 1.0 unit out, so outside; the -0.2 drag moves xPos from 0.1 to
        // -0.1, showing mag is 1 here.
        assertEquals(-0.1f, activity.xPos, 1e-5);
        assertEquals(0f, activity.xPosLoupe, 0f);
    }

    @Test
    public void magnificationBarShowsZoomMagAndLoupeOnALogScale() {
        // The camera parameters are made zoomable before launch, so the bar starts with device
        // zoom in use.
        zoomable(cameraParameters());
        MainActivity activity = Start.launch().get();
        MagnifierSeekBar bar = activity.magnificationBar;
        activity.zoom = 0.25f;
        // On a log scale from 1 to 20, sqrt(20) sits at 0.5, and a loupe of 2 sits at log 2 / log
        // 20.
        activity.mag = (float) Math.sqrt(20);
        activity.loupeMode = 1;
        float loupe = (float) (Math.log(2) / Math.log(20));

        // Live camera with device zoom: zoom, then mag, then the loupe.
        activity.applyMagPos();
        // Zoom 0.25 becomes progress 25, mag's share 0.5 becomes one and the loupe's share becomes
        // two.
        assertEquals(25, bar.getProgress());
        assertEquals(0.5f, bar.one, 1e-6);
        assertEquals(loupe, bar.two, 1e-6);

        // Frozen: mag, then the loupe.
        activity.state = 1;
        activity.applyMagPos();
        // Frozen, zoom is left out, so mag's 0.5 becomes progress 50 and the loupe moves up to
        // one.
        assertEquals(50, bar.getProgress());
        assertEquals(loupe, bar.one, 1e-6);
        assertEquals(0f, bar.two, 0f);
        assertEquals(activity.colorOne, bar.colorZero);

        // Without device zoom the bar drives mag on the live camera too.
        activity.state = 0;
        // Turning device zoom off resets zoom to 0 and changes the bar's zero colour.
        menuView(activity, R.id.use_device_zoom).performClick();
        assertEquals(0f, activity.zoom, 0f);
        assertEquals(activity.colorZero, bar.colorZero);
        listener(bar).onProgressChanged(bar, 100, true);
        // Full progress maps to the top of the log scale, 20, while the camera's own zoom stays 0.
        assertEquals(20f, activity.mag, 1e-4);
        assertEquals(0, activity.camera.getParameters().getZoom());
    }

    @Test
    public void focusAreaIsClampedToTheCameraRangeAndEmptyAreasAreRefused() throws Exception {
        MainActivity activity = Start.launch().get();
        Start.surface(activity);
        menuView(activity, R.id.focus_tapping_radio).performClick();
        menuView(activity, R.id.custom_focus_area).performClick();

        // Panned to the source's right edge, a tap at the screen's edge reaches past it.
        activity.xPos = -(64f / 27f - 1f);
        touch(activity, MotionEvent.ACTION_DOWN, 720, 640);
        touch(activity, MotionEvent.ACTION_UP, 720, 640);
        Camera.Area area = activity.camera.getParameters().getFocusAreas().get(0);
        // 1000 is the upper end of the camera's -1000 to 1000 area range, so the tap area is cut
        // there.
        assertEquals(1000, area.rect.right);
        assertEquals(895, area.rect.left);
        // Completing autofocus and letting the GL thread and delayed work run settles the first
        // tap before the second.
        shadowOf(activity.camera).invokeAutoFocusCallback(true, activity.camera);
        Start.gl(activity);
        JobsTest.idle(300);
        Start.gl(activity);

        // Wholly off the source nothing is set and no autofocus starts.
        activity.xPos = -3f;
        touch(activity, MotionEvent.ACTION_DOWN, 720, 640);
        touch(activity, MotionEvent.ACTION_UP, 720, 640);
        assertFalse(shadowOf(activity.camera).hasRequestedAutoFocus());
        assertFalse(activity.autoFocusOngoing);
        // The refused tap leaves the previous focus area, left edge 895, in place.
        assertEquals(895, activity.camera.getParameters().getFocusAreas().get(0).rect.left);
    }

    @Test
    public void soundVolumeMapsToTheBarBothWays() {
        // A stored volume below the bar's 0.01 floor checks how low values are shown.
        prefs().edit().putFloat("soundVolume", 0.001f).commit();
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        SeekBar bar = (SeekBar) menuView(activity, R.id.sound_volume_bar);
        // Below 0.01 the bar stops at 0.
        assertEquals(0, bar.getProgress());

        listener(bar).onProgressChanged(bar, 0, true);
        // The expected values fit 0.01 * 10^(progress / 50): 0 gives 0.01 and 50 gives 0.1.
        assertEquals(0.01f, activity.soundVolume, 1e-6);
        listener(bar).onProgressChanged(bar, 50, true);
        assertEquals(0.1f, activity.soundVolume, 1e-6);

        // Pausing saves the volume and resuming reads it back into the bar, so 0.1 shows as 50
        // again.
        controller.pause().resume();
        assertEquals(50, bar.getProgress());
    }

    @Test
    public void largestPreviewSizeWinsAndFocusModesFallBack() {
        Camera.Parameters params = cameraParameters();
        // Areas: 76800, 307200, 307200 and 300000, so 600x500 loses narrowly.
        params.set("preview-size-values", "320x240,640x480,480x640,600x500");
        params.set("focus-mode-values", "macro,continuous-video,fixed");
        MainActivity activity = Start.launch().get();

        // 640x480 and 480x640 tie on area: the first listed wins.
        assertEquals(640, activity.camera.getParameters().getPreviewSize().width);
        assertEquals(480, activity.sourceHeight);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, activity.continuousFocusMode);
        // The continuous mode is picked from continuous-video and the tapping mode from macro;
        // fixed serves neither.
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, activity.tappingFocusMode);
        // Continuous focus is the mode set on the camera at start.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, activity.camera.getParameters().getFocusMode());
    }

    @Test
    public void withoutFocusModesTheFlagsGoOffAndTheFocusSettingsHide() {
        // The saved preference is true, but with only fixed focus available the activity must
        // override it.
        prefs().edit().putBoolean("tappingFocusOn", true).commit();
        cameraParameters().set("focus-mode-values", "fixed");
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();

        assertNull(activity.continuousFocusMode);
        assertNull(activity.tappingFocusMode);
        assertFalse(activity.tappingFocusOn);
        assertFalse(activity.continuousFocusOn);
        assertEquals(View.GONE, menuView(activity, R.id.focus_group).getVisibility());
        controller.pause();
        // Pausing writes the forced false back over the saved true.
        assertFalse(prefs().getBoolean("tappingFocusOn", true));
    }

    @Test
    public void galleryListsPicturesNewestFirstAndDeletesWithinBounds() throws Exception {
        MainActivity activity = Start.launch().get();
        GalleryView gallery = activity.galleryView;
        File dir = gallery.getDir();
        for (String name : new String[]{"2026-01-02 Screen.jpg", "2026-01-10 Screen.jpg", "b.png", "A.png",
                "last_shared_image.jpg", "notes.txt", "upper.JPG"}) {
            writeJpeg(new File(dir, name), Color.GRAY);
        }

        gallery.initFiles();
        String[] names = new String[gallery.getNumberOfFiles()];
        for (int i = 0; i < names.length; i++) {
            names[i] = gallery.getName(i);
        }
        // Names are listed in reverse string order, which puts the later date first;
        // last_shared_image.jpg, notes.txt and upper.JPG do not appear.
        assertArrayEquals(new String[]{"b.png", "A.png", "2026-01-10 Screen.jpg", "2026-01-02 Screen.jpg"}, names);
        // Indices outside the list give null rather than failing.
        assertNull(gallery.getName(4));
        assertNull(gallery.getBitmap(-1));
        assertEquals(40, gallery.getBitmap(3).getWidth());

        // Both out-of-range deletes are ignored and the count stays 4.
        gallery.deleteFile(-1);
        gallery.deleteFile(4);
        assertEquals(4, gallery.getNumberOfFiles());
        gallery.deleteFile(1);
        assertFalse(new File(dir, "A.png").exists());
        assertEquals(3, gallery.getNumberOfFiles());
        // Removing index 1 shifts the later entries down by one.
        assertEquals("2026-01-10 Screen.jpg", gallery.getName(1));
    }

    @Test
    public void fileNameComesFromTheProviderOrThePath() {
        MainActivity activity = Start.launch().get();
        Uri named = Uri.parse("content://com.example.pictures/images/7");
        Uri unnamed = Uri.parse("content://com.example.pictures/images/8");
        shadowOf(activity.getContentResolver()).setCursor(named, new JobsTest.NameCursor("Holiday.jpg"));
        shadowOf(activity.getContentResolver()).setCursor(unnamed, new JobsTest.NameCursor(null));

        assertEquals("Holiday.jpg", activity.getFileName(named));
        // With no name from the provider, the last path segment, 8, is used.
        assertEquals("8", activity.getFileName(unnamed));
        assertEquals("picture.png", activity.getFileName(Uri.parse("file:///sdcard/Pictures/picture.png")));
    }

    @Test
    public void secondaryProgressAddsOneAndTwoToTheProgress() {
        MainActivity activity = Start.launch().get();
        CustomSeekBar bar = activity.magnificationBar;

        // Zero is kept to hundredths, so 0.375 reads back as 0.38.
        bar.setZero(0.375f);
        assertEquals(0.38f, bar.getZero(), 1e-6);
        bar.setZero(0.3f);
        bar.setOne(0.2f);
        bar.setTwo(0.1f);
        // 0.3 + 0.2 + 0.1 = 0.6 becomes secondary progress 60.
        assertEquals(60, bar.getSecondaryProgress());
        bar.setTwo(0.7f);
        // 0.3 + 0.2 + 0.7 = 1.2 is capped at the bar's maximum, 100.
        assertEquals(100, bar.getSecondaryProgress());
    }
}

/*
 * Runs a full-screen camera magnifier. The live back-camera preview, a frozen frame or a gallery
 * picture is drawn by one OpenGL ES 2 shader, which applies pan, magnification, an optional
 * circular loupe, colour modes and rotation. UI-thread handlers for touch, seek bars, buttons and
 * menus change the activity's fields, and the apply methods queue the matching uniform writes onto
 * the GL thread, where the inner Renderer draws on request. The field state selects the mode (0
 * live camera, 1 frozen frame, 2 picture), and animateButtons derives the visible controls from
 * it. create must succeed once the camera permission is granted; onResume then reopens the camera
 * and reloads the settings that onPause released and saved.
 */
package com.telvivan.magnifier;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.round;
import static java.lang.Math.sin;

/**
 * Holds the state shared between the UI thread and the GL thread as plain fields. The GL thread
 * reads them inside queued runnables and in onDrawFrame, and writes a few of them itself (screen
 * size, scales, sourceMode, bitmapFreeze).
 */
public class MainActivity extends Activity {
    /**
     * Filled in create from the default display; button, text and popup sizes are taken as
     * fractions of its widthPixels, while the render size comes later from onSurfaceChanged.
     */
    DisplayMetrics metrics;

    GLSurfaceView scene;
    Renderer renderer;

    ImageButton showButton;

    ImageButton menuButton;
    ImageButton galleryButton;
    ImageButton colorButton;
    ImageButton loupeButton;
    ImageButton rotateButton;
    ImageButton lampButton;

    /**
     * Top-row buttons that animateButtons scales in and out together; an entry set to GONE because
     * the device lacks the feature is left alone there.
     */
    View[] controlsTop;

    ImageButton shareButton;
    ImageButton saveButton;
    ImageButton trashButton;
    ImageButton cameraButton;

    View[] controlsBottom;

    ImageButton freezeButton;

    ImageButton browseLeftButton;
    ImageButton browseRightButton;

    TextView pictureText;

    ImageButton galleryExternalButton;
    ImageButton galleryTrashButton;
    ImageButton galleryExitButton;

    PopupWindow menuPopup;
    PopupWindow galleryPopup;
    PopupWindow deletePopup;

    /**
     * rotates lists the views the orientation listener turns upright; imageButtons lists the views
     * createButtons sizes to an eighth of the screen width.
     */
    View[] rotates;
    View[] imageButtons;

    OrientationEventListener orientationEventListener;

    SoundPool soundPool;

    /**
     * Current rotation of the on-screen controls in degrees (0, 90, 180 or 270). The orientation
     * listener adds it to the sensor angle, so only a turn away from the present layout triggers a
     * change.
     */
    int orientation = 0;

    /**
     * Chosen in setCameraParameters from the modes the camera reports; null means there is no
     * continuous or no tap-to-focus mode, and initButtons hides the related menu controls.
     */
    String continuousFocusMode = null;
    String tappingFocusMode = null;

    /**
     * aperture and zoom are fractions in [0, 1]. aperture is interpolated across the exposure
     * compensation range, and zoom scales the camera's maximum zoom index. hasAperture and hasZoom
     * record support, and useZoom is the user's choice to drive the camera zoom from the
     * magnification bar.
     */
    float aperture = 0.5f;
    float zoom = 0f;
    boolean hasAperture = false;
    boolean hasZoom = false;
    boolean useZoom = true;

    /**
     * Sent to the shader: 0 draws the camera texture and 1 the bitmap texture. Only in 0 does
     * onDrawFrame latch new camera frames.
     */
    int sourceMode = 0;
    /**
     * sourceRotation is the camera sensor orientation minus the display rotation.
     * sourceRotationOffset is the user's extra turn, in steps of 90, added by onRotate.
     * sourceWidth and sourceHeight are the pixel size of whatever is drawn, preview or bitmap.
     */
    int sourceRotation, sourceRotationOffset = 0;
    int sourceWidth, sourceHeight;

    //x = xx*x + xy*y, y = yx*x + yy*y
    float xxSourceScale = 1f, xySourceScale = 0f, yxSourceScale = 0f, yySourceScale = 1f;
    /**
     * Screen aspect split so the shorter side spans 1 and the longer side more; a 1080x1920
     * portrait view gives 1 and about 1.78. Set by Renderer.setScales.
     */
    float xScreenScale = 1f, yScreenScale = 1f;
    /**
     * How far, in screen units, the fitted source reaches along each axis, at least 1; checkPos
     * bounds panning with it.
     */
    float xScreenMaxSource, yScreenMaxSource;
    /**
     * Pan offset in screen units before magnification, clamped by checkPos. mag is the overall
     * digital magnification and is kept at 1 or more.
     */
    float xPos = 0f, yPos = 0f;
    float mag = 1f;
    /**
     * 0 means no loupe. 1 and 2 show a circular loupe at xPosLoupe, yPosLoupe with radius
     * radiusLoupe and extra magnification magLoupe, and entering 2 also animates distortionLoupe
     * up from zero.
     */
    int loupeMode = 0;
    float xPosLoupe = 0f, yPosLoupe = 0f;
    float magLoupe = 2f;
    float radiusLoupe = 0.7f;
    float distortionLoupe = 0.42857146f;
    /**
     * colorMode cycles through four values in onColor, and only 3 makes the Renderer fit colour
     * matrices in collect. colorBackground 0 and 1 match the gray and original background menu
     * choices.
     */
    int colorMode = 0;
    int colorBackground = 0;
    /**
     * Initial value of the shader's collect uniform. The Renderer switches it to 1 for the colour
     * fitting pass, 2 for source readback and 3 for screen readback, and back to 0 for normal
     * drawing.
     */
    int collect = 0;
    /**
     * Initial focus overlay value. setFocusCallback sends 1 while focusing, 2 on success, 3 on
     * failure and 0 once the overlay is cleared.
     */
    int showFocus = 0;

    float xPosFocus = 0f, yPosFocus = 0f;
    float xSizeFocus = 0.25f, ySizeFocus = 0.25f;

    /**
     * Scale and shift of the whole drawn image, sent as the transform uniform. browse, onTrash and
     * onDelete animate them, and 1, 1, 0, 0 is the resting value.
     */
    float xScale = 1f, yScale = 1f;
    float xTrans = 0f, yTrans = 0f;

    int screenWidth, screenHeight;
    /**
     * Number of pointers in the previous touch event, 0 after ACTION_UP. A move continues a
     * gesture only while this count is unchanged.
     */
    int pointerCount = 0;
    float touchX = 0f, touchY = 0f;
    float pinchDistance = 1f;
    /**
     * Where a gesture started relative to the loupe rim: 0 inside, 1 within 0.1 of the rim, 2
     * outside. loupeMark is for a one-finger drag, loupeMark0 and loupeMark1 are for the two
     * fingers of a pinch, and -1 means not classified yet.
     */
    int loupeMark = -1;
    int loupeMark0 = -1;
    int loupeMark1 = -1;

    /**
     * While false, onDrawFrame stops latching camera frames, so the camera texture keeps the frame
     * that is about to be captured for a freeze.
     */
    boolean updateFrame = true;
    /**
     * Top of the magnification bar: bar positions map to magnification on a log scale, from 1 at 0
     * to 20 at 1. The three colours below belong to the bar's three markers.
     */
    float maxMagnificationBar = 20f;
    int colorZero = 0xffffffff;
    int colorOne = 0xffff8000;
    int colorTwo = 0xff0080ff;
    /**
     * first asks onDrawFrame to fit both colour matrices at the start of a browse. flipping
     * switches onDrawFrame to two-picture drawing. busy blocks a second browse until the first
     * finishes. trash is set while the delete confirmation is shown.
     */
    boolean first = false;
    boolean flipping = false;
    boolean busy = false;
    boolean trash = false;
    int animationDuration = 250;

    /**
     * Number of values that loupeMode and colorMode cycle through.
     */
    final int loupeModes = 3;
    final int colorModes = 4;

    /**
     * Sound ids returned by SoundPool.load in initSound and played for the focus result.
     */
    int focusSuccess, focusFail;

    boolean autoFocusOngoing = false;
    boolean soundEffectsOn = true;
    boolean continuousFocusOn = true;
    boolean tappingFocusOn = false;
    boolean freezeWhenInFocusOn = false;
    boolean customFocusAreaOn = false;
    float focusAreaSize = 0.25f;
    /**
     * Time of the first single-finger contact of a gesture, or 0 when there is none; a release
     * within 250 ms of it counts as a tap.
     */
    long time = 0;
    float soundVolume = 0.1f;
    boolean firstAutoFocusCallback = false;

    /**
     * Milliseconds that onFreeze waits before asking the Renderer to capture a frame; set from the
     * freeze delay bar.
     */
    int freezeDelay = 0;

    /**
     * bitmap is the gallery or external picture shown in state 2. bitmapAlt holds the outgoing
     * picture during a browse animation. bitmapFreeze is the frame the Renderer captured for state
     * 1.
     */
    Bitmap bitmap = null;
    Bitmap bitmapAlt = null;
    Bitmap bitmapFreeze = null;

    /**
     * createBitmapFreeze asks onDrawFrame to capture a frame once frameCounter passes
     * frameCounterMax drawn frames. frameCounterFocus is the count used after a focus freeze.
     */
    boolean createBitmapFreeze = false;
    boolean keepCameraOnWhenNotShown = false;
    int frameCounter = 0;
    int frameCounterMax = 1;
    final int frameCounterFocus = 3;
    /**
     * Mirrors whether startPreview is in effect, so the start and stop paths each act only when
     * needed.
     */
    boolean cameraRunning = false;
    boolean freeze = false;
    boolean lampLit = false;
    boolean hasMenuKey = false;
    boolean hasLamp = false;
    /**
     * Besides 0, the value 1 means a frozen frame and 2 a picture from the gallery or another app.
     */
    int state = 0;//0: camera
    /**
     * The 0 or 1 state that onBackToCamera returns to after pictures.
     */
    int preGalleryState = 0;
    /**
     * Gallery index of the shown picture. It is -1 when no gallery picture is shown or the picture
     * came from another app, and then the trash and browse buttons are hidden.
     */
    int picturePosition = -1;

    /**
     * Hint and start-up dialog flags. The show* ones are saved and turned off by the dialogs'
     * do-not-show buttons; the test* ones become true once the matching device check has run.
     */
    boolean showPatternAmplifierInitMessage = true;
    boolean showGesturesInitMessage = true;
    boolean showDistortionInitDialog = true;
    boolean hasOpenGLCamera = false;
    boolean testOpenGLCameraMessage = false;
    boolean lowPrecision = true;
    boolean testLowPrecisionMessage = false;
    boolean testNoCameraMessage = false;
    boolean noCamera = true;
    boolean doneStartDialogsWhenComplete = false;
    boolean showRotateButton = true;
    boolean useMenuKey = false;
    boolean brightScreen = true;
    /**
     * The window brightness found in create, restored when the bright screen option is turned off.
     */
    float screenBrightness = 1f;
    /**
     * The banner is visible only when neither skipAds nor savedSkipAds is set and the show-ads box
     * is checked; see applySkipAds.
     */
    boolean skipAds = false;
    boolean savedSkipAds = false;
    boolean showAdsBoxChecked = true;

    String company = "Example Publisher";
    String email = "apps@publisher.example";

    AdView adView = null;

    Camera camera = null;
    int cameraId = -1;

    boolean show = false;

    /**
     * Red multiply tint that marks pressed or selected buttons.
     */
    ColorFilter activeColorFilter = new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY);

    ApertureSeekBar apertureBar;
    MagnifierSeekBar magnificationBar;

    View apertureBarFrame;
    View magnificationBarFrame;

    /**
     * permissionCamera gates the lifecycle methods, because create returns before building any
     * views without it. permissionWrite decides whether the gallery, share and save buttons are
     * kept.
     */
    boolean permissionCamera = false;
    boolean permissionWrite = false;

    /**
     * Each permission is requested at most once per activity instance; the counter tells create
     * that a refusal has already been answered.
     */
    int requestsCamera = 0;
    int requestsWrite = 0;

    /**
     * All set-up lives in create so that onRequestPermissionsResult can run it again after the
     * user answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        create();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request 1234 is used for both permission requests. create runs again whatever was
        // granted and decides from the current permission state.
        switch (requestCode) {
            case 1234:
                create();
                break;
        }
    }

    /**
     * Handles the result of onGalleryExternal's pick request 123; any other code, or a cancelled
     * pick, changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        switch (requestCode) {
            case 123: {
                if (resultCode == RESULT_OK) {
                    Uri selectedUri = returnedIntent.getData();

                    // Any failure to open or decode leaves bitmap null, and the current view stays
                    // as it is.
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(selectedUri);
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    } catch (Exception e) {
                        bitmap = null;
                    }

                    if (bitmap != null) {
                        // Once a picture is chosen, the gallery popup closes and the freeze and
                        // lamp flags are cleared.
                        galleryPopup.dismiss();

                        freeze = false;
                        lampLit = false;

                        pictureText.setText(getFileName(selectedUri));

                        applyBitmap();

                        // Only states 0 and 1 are remembered, so after several pictures in a row
                        // onBackToCamera still returns to the camera or the frozen frame.
                        if (state < 2) {
                            preGalleryState = state;
                        }

                        state = 2;
                        // Switches the shader to the bitmap texture. The upload in applyBitmap and
                        // this uniform reach the GL thread in the order queued.
                        sourceMode = 1;
                        applySourceMode();

                        // The source size must describe the new picture before applyScales
                        // recomputes the fit; the pan is then clamped and sent.
                        this.sourceWidth = bitmap.getWidth();
                        this.sourceHeight = bitmap.getHeight();

                        applyScales();

                        checkPos();
                        applyPos();

                        // -1 marks a picture from outside the gallery, so animateButtons hides the
                        // trash and browse buttons.
                        picturePosition = -1;

                        animateButtons();
                        updateMagnificationBar();
                    }
                }
            }
            break;
        }
    }

    private void create() {

        // When this returns early, no views exist yet, which is why onResume, onPause and
        // onDestroy check permissionCamera first.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // On the first refusal the permission is asked for once, and
            // onRequestPermissionsResult calls create again. A later call still without permission
            // ends the activity through super.finish, which skips the confirmation dialog of the
            // overridden finish.
            if (requestsCamera == 0) {
                requestsCamera++;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1234);
            } else {
                super.finish();
            }
            return;
        }

        // Write access is asked for once. If it is still refused on the next call, set-up goes on
        // without it, and the storage buttons are hidden further down.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (requestsWrite == 0) {
                requestsWrite++;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
                // Set-up waits for the answer, which calls create again.
                return;
            }
        } else {
            permissionWrite = true;
        }

        permissionCamera = true;

        // Display size in pixels, used only for sizing controls.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        animationDuration = getResources().getInteger(R.integer.animation_duration);

        // Settings are loaded before the camera is configured, so the saved focus mode, aperture
        // and zoom apply to the first preview.
        load();

        setContentView(R.layout.activity_main);

        // The camera must be open before the renderer is attached, because onSurfaceCreated hands
        // the camera field to createCameraTexture. setCameraParameters also fills hasZoom and
        // hasAperture, which createButtons reads.
        startCamera();
        setCameraParameters();

        scene = (GLSurfaceView) findViewById(R.id.scene);

        // 8-bit RGBA with no depth or stencil buffer and an ES 2 context. Frames are drawn only on
        // request: new camera frames, the apply methods and the animations call requestRender.
        scene.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        scene.setEGLContextClientVersion(2);
        scene.setRenderer(renderer = new Renderer());
        scene.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // The display rotation at start-up in degrees, for example 90 for ROTATION_90. It moves
        // the sensor angle into the layout's frame, as the inline formula below states.
        final int orientationOffset = getWindowManager().getDefaultDisplay().getRotation() * 90;

        orientationEventListener = new OrientationEventListener(this) {//sw[0-360] = hw[0-360-offset] + orientation
            @Override
            public void onOrientationChanged(int angle) {

                // A device lying flat reports ORIENTATION_UNKNOWN, and the controls stay as they
                // are.
                if (angle == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }

                angle += orientationOffset + orientation;
                // Folds any sum into [-180, 180); for example 365 gives ((545 % 360) + 360) % 360
                // - 180 = 5.
                angle = ((angle + 180) % 360 + 360) % 360 - 180;//[-180, 180]

                // The bands at 50 and 140 degrees leave a dead zone, so small tilts near a
                // boundary do not flip the controls back and forth. A result of 0 means the
                // present layout still fits.
                int rounded = 0;
                if (angle > 140) rounded = 180;
                else if (angle > 50) rounded = 90;
                else if (angle < -140) rounded = -180;
                else if (angle < -50) rounded = -90;

                if (rounded != 0) {
                    // Worked case: with orientation 0, a sensor angle of 95 rounds to 90 and gives
                    // offset -90. The views animate from 0 to -90 and orientation becomes 270. The
                    // next reading of 95 then sums to 365, folds to 5 and rounds to 0, so nothing
                    // changes again.
                    int offset = orientation - rounded;

                    for (View rotate : rotates) {
                        if (!rotate.equals(showButton)) {
                            orientView(rotate, orientation, offset);
                        }
                    }

                    // The two seek bars are given the same from and to angles as the buttons.
                    magnificationBar.animateRotate(orientation, offset);
                    apertureBar.animateRotate(orientation, offset);

                    orientation = (offset + 360) % 360;
                }
            }
        };

        // The current brightness is kept in screenBrightness before full brightness is forced, so
        // onBrighScreen can restore it.
        Window mainWindow = getWindow();
        WindowManager.LayoutParams params = mainWindow.getAttributes();
        screenBrightness = params.screenBrightness;
        if (brightScreen) {
            params.screenBrightness = 1f;
            mainWindow.setAttributes(params);
        }

        // Views exist only after setContentView. createButtons reads hasZoom, hasAperture and
        // sourceRotationOffset, which were set above.
        createButtons();
        // Without write access, the picture features that read or write storage are hidden.
        if (!permissionWrite) {
            galleryButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }

        // Listeners are installed after createButtons because they use the bars and the menu popup
        // it created.
        screenGestureControl();
        seekBarListeners();
        initSound();

        // Initialises the Mobile Ads SDK and requests the first banner; applySkipAds later decides
        // whether the banner stays visible.
        MobileAds.initialize(this, getResources().getString(R.string.ad_app_id));
        adView = (AdView) findViewById(R.id.ad_view);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Reloads saved settings and reopens and reconfigures the camera that onPause released.
     * Everything is skipped when create stopped early for a missing camera permission, because no
     * views exist then.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (permissionCamera) {
            load();

            startCamera();
            setCameraParameters();
            updateMagnificationBar();

            // Menu controls are synced with the reloaded settings each time the activity returns.
            initButtons();

            orientationEventListener.enable();

            // The GLSurfaceView is resumed with the activity so its GL thread restarts; a new
            // surface then runs onSurfaceCreated and onSurfaceChanged again.
            scene.onResume();

            if (adView != null) {
                adView.resume();
            }

            applySkipAds();
        }
    }

    /**
     * The GL view is paused before the camera is released, and the settings are saved last; the
     * same permission guard as onResume applies.
     */
    @Override
    protected void onPause() {

        if (permissionCamera) {
            if (adView != null) {
                adView.pause();
            }

            scene.onPause();

            stopCamera();

            orientationEventListener.disable();

            save();
        }

        super.onPause();
    }

    /**
     * Closes the popups before the activity goes away; the ad view and the sound pool are released
     * after the superclass call.
     */
    @Override
    protected void onDestroy() {
        if (permissionCamera) {
            galleryPopup.dismiss();
            menuPopup.dismiss();
            deletePopup.dismiss();
        }

        super.onDestroy();

        if (adView != null) {
            adView.destroy();
        }

        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * The hardware menu key toggles the control overlay, as the show button does.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                show = !show;
                animateButtons();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * A finish call first asks for confirmation. The close button, and cancelling the dialog by
     * back or an outside touch, end the activity through super.finish; the other button only
     * dismisses the dialog.
     */
    @Override
    public void finish() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_finish);

        ((DialogButton) dialog.findViewById(R.id.button_do_not_close_the_app)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ((DialogButton) dialog.findViewById(R.id.button_close_the_app)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                MainActivity.super.finish();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInt) {
                dialogInt.dismiss();
                MainActivity.super.finish();
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Turns raw touches on the GL view into pan, pinch and loupe gestures, and detects short taps
     * for tap-to-focus.
     */
    private void screenGestureControl() {

        scene.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int pointers;

                // A lifting last finger counts as zero pointers, so the next touch starts a new
                // gesture instead of continuing the old one.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    pointers = 0;
                } else {
                    pointers = event.getPointerCount();
                }

                float x, y;

                if (pointers == 1) {
                    // Normalised coordinates run from -1 to 1 across the view, with y pointing up,
                    // divided by the current image scale. On a 1080-wide view with xScale 1, x =
                    // 810 gives (1620 - 1080) / 1080 = 0.5.
                    x = (event.getX() * 2 - screenWidth) / screenWidth / xScale;
                    y = (screenHeight - event.getY() * 2) / screenHeight / yScale;

                    // A continued drag pans by the movement since the last event. The first event
                    // of a drag only records where it started relative to the loupe, so the image
                    // does not jump.
                    if (pointerCount == 1) {
                        changePos(x - touchX, y - touchY);
                    } else {
                        if (loupeMode > 0) {
                            // Distances are multiplied by the screen scale so the loupe rim is a
                            // circle on a non-square screen.
                            float xLoupe = xScreenScale * (x - xPosLoupe);
                            float yLoupe = yScreenScale * (y - yPosLoupe);

                            float radiusPosLoupe = (float) Math.sqrt(xLoupe * xLoupe + yLoupe * yLoupe);

                            // With radiusLoupe 0.7, a touch 0.75 from the loupe centre is on the
                            // rim (1), one at 0.3 is inside (0), and one at 1.2 is outside (2).
                            loupeMark = abs(radiusPosLoupe - radiusLoupe) <= 0.1f ? 1 : radiusPosLoupe < radiusLoupe ? 0 : 2;
                        }
                    }

                    touchX = x;
                    touchY = y;

                    // Only the first contact sets the time, so a long drag cannot count as a tap.
                    if (time == 0) {
                        time = System.currentTimeMillis();
                    }
                } else if (pointers == 2) {
                    // With two fingers, both are mapped the same way; their midpoint becomes the
                    // gesture point and their distance the pinch size.
                    float x0 = (event.getX(0) * 2 - screenWidth) / screenWidth / xScale;
                    float y0 = (screenHeight - event.getY(0) * 2) / screenHeight / yScale;

                    float x1 = (event.getX(1) * 2 - screenWidth) / screenWidth / xScale;
                    float y1 = (screenHeight - event.getY(1) * 2) / screenHeight / yScale;

                    x = (x0 + x1) / 2;
                    y = (y0 + y1) / 2;

                    float pointerDistance = (float) Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));

                    if (pointerCount == 2) {
                        // The ratio of the new finger distance to the old one is the zoom step:
                        // fingers moving from 0.4 to 0.5 apart scale by 1.25.
                        changeMagPos(pointerDistance / pinchDistance, x, y, x - touchX, y - touchY);
                    } else {
                        // A new two-finger gesture classifies each finger against the loupe rim,
                        // and changeMagPos chooses what the pinch changes from the pair.
                        if (loupeMode > 0) {
                            float x0Loupe = xScreenScale * (x0 - xPosLoupe);
                            float y0Loupe = yScreenScale * (y0 - yPosLoupe);

                            float radiusPosLoupe0 = (float) Math.sqrt(x0Loupe * x0Loupe + y0Loupe * y0Loupe);

                            float x1Loupe = xScreenScale * (x1 - xPosLoupe);
                            float y1Loupe = yScreenScale * (y1 - yPosLoupe);

                            float radiusPosLoupe1 = (float) Math.sqrt(x1Loupe * x1Loupe + y1Loupe * y1Loupe);

                            loupeMark0 = abs(radiusPosLoupe0 - radiusLoupe) <= 0.1f ? 1 : radiusPosLoupe0 < radiusLoupe ? 0 : 2;
                            loupeMark1 = abs(radiusPosLoupe1 - radiusLoupe) <= 0.1f ? 1 : radiusPosLoupe1 < radiusLoupe ? 0 : 2;
                        }
                    }

                    touchX = x;
                    touchY = y;
                    // Kept so that the next event of this pinch measures its ratio against it.
                    pinchDistance = pointerDistance;
                }

                pointerCount = pointers;

                if (pointerCount == 0) {
                    // A single-finger tap shorter than 250 ms in camera state, with tap focus
                    // selected, starts an autofocus. The time is reset on every release.
                    if (time != 0 && System.currentTimeMillis() - time < 250 && state == 0 && tappingFocusOn) {
                        setFocusCallback();
                    }

                    time = 0;
                }

                return true;
            }
        });
    }

    /**
     * Opens the first back-facing camera that opens without error and records its id; it does
     * nothing when a camera is already open. noCamera and testNoCameraMessage feed the start-up
     * dialog chain.
     */
    private void startCamera() {

        if (camera == null) {
            int cameraCount = Camera.getNumberOfCameras();

            for (int i = 0; i < cameraCount; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    try {
                        camera = Camera.open(i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        camera = null;
                    }

                    if (camera != null) {
                        cameraId = i;
                        break;
                    }
                }
            }
        }

        noCamera = camera == null;
        testNoCameraMessage = true;
    }

    /**
     * Stops the preview and releases the camera; setting camera to null lets startCamera open it
     * again on resume.
     */
    private void stopCamera() {

        if (camera != null) {
            camera.stopPreview();
            cameraRunning = false;
            camera.release();
            camera = null;
        }
    }

    /**
     * Applies preview size, focus mode, exposure, zoom and flash to the open camera and computes
     * sourceRotation. The preview is started only in camera source mode.
     */
    private void setCameraParameters() {

        if (camera == null) {
            return;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        Camera.Parameters params = camera.getParameters();

        // Picks the supported preview size with the largest pixel area: between 1920x1080 and
        // 1280x720 it picks 1920x1080. A later size of equal area does not replace an earlier one.
        int area = 0;
        sourceWidth = sourceHeight = 0;

        List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();

        for (Camera.Size size : supportedSizes) {
            if (area < size.width * size.height) {
                area = size.width * size.height;
                sourceWidth = size.width;
                sourceHeight = size.height;
            }
        }

        params.setPreviewSize(sourceWidth, sourceHeight);

        List<String> supportedFocusModes = params.getSupportedFocusModes();

        // Continuous picture focus is preferred over continuous video. For tap focus, auto is
        // preferred over macro.
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            continuousFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            continuousFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else {
            continuousFocusMode = null;
        }

        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            tappingFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            tappingFocusMode = Camera.Parameters.FOCUS_MODE_MACRO;
        } else {
            tappingFocusMode = null;
        }

        // A saved preference for a focus kind the camera lacks is switched off. If both flags are
        // on, the tapping mode is set second and wins.
        if (continuousFocusMode != null) {
            if (continuousFocusOn) {
                params.setFocusMode(continuousFocusMode);
            }
        } else {
            continuousFocusOn = false;
        }

        if (tappingFocusMode != null) {
            if (tappingFocusOn) {
                params.setFocusMode(tappingFocusMode);
            }
        } else {
            tappingFocusOn = false;
        }

        int minExposure = params.getMinExposureCompensation();
        int maxExposure = params.getMaxExposureCompensation();

        // A camera whose minimum and maximum compensation are both 0 has no adjustable exposure,
        // and createButtons then hides the aperture bar.
        hasAperture = minExposure != 0 || maxExposure != 0;

        if (hasAperture) {
            // A linear blend across the range: min -12, max 12 and aperture 0.5 give 0, and
            // aperture 1 gives 12.
            params.setExposureCompensation(Math.round(minExposure * (1f - aperture) + maxExposure * aperture));
        }

        hasZoom = params.isZoomSupported();

        if (hasZoom) {
            // zoom 0.5 with a maximum zoom index of 30 sets index 15.
            params.setZoom(Math.round(zoom * params.getMaxZoom()));
        }

        // The flash is set off each time the parameters are applied here.
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

        camera.setParameters(params);

        int phoneRotation = getWindowManager().getDefaultDisplay().getRotation();

        // Camera orientation relative to the current display: a sensor mounted at 90 gives 90 with
        // the display at ROTATION_0 and 0 with ROTATION_90. The shader applies this rotation
        // through setScales, so the camera's own display orientation is left at 0.
        sourceRotation = (info.orientation - phoneRotation * 90 + 360) % 360;

        camera.setDisplayOrientation(0);

        // In picture or frozen mode the camera is configured, but its preview stays stopped.
        if (sourceMode == 0) {
            camera.startPreview();
            cameraRunning = true;
        } else {
            cameraRunning = false;
        }
    }

    /**
     * At most two streams play at once; the two focus sounds are loaded here and played in
     * setFocusCallback.
     */
    private void initSound() {
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

        focusSuccess = soundPool.load(this, R.raw.focus_success, 0);
        focusFail = soundPool.load(this, R.raw.focus_fail_chirp, 0);
    }

    /**
     * Places the bar's markers on a log scale, where a magnification of 20^p sits at p: mag 1 is
     * at 0, mag 20 at 1 and mag of about 4.47 at 0.5. When the camera zoom is active in state 0,
     * the first marker is the zoom fraction; otherwise digital magnification takes the first slot.
     * The loupe marker reads 0 while no loupe is on.
     */
    private void updateMagnificationBar() {

        if (hasZoom && useZoom && state == 0) {
            magnificationBar.setColors(colorZero, colorOne, colorTwo);
            magnificationBar.setZoom(true);
            magnificationBar.setZero(zoom);
            magnificationBar.setOne((float) (Math.log(mag) / Math.log(maxMagnificationBar)));
            magnificationBar.setTwo((float) (loupeMode != 0 ? Math.log(magLoupe) / Math.log(maxMagnificationBar) : 0f));
        } else if (hasZoom && useZoom) {
            magnificationBar.setColors(colorOne, colorTwo, colorTwo);
            magnificationBar.setZoom(false);
            magnificationBar.setZero((float) (Math.log(mag) / Math.log(maxMagnificationBar)));
            magnificationBar.setOne((float) (loupeMode != 0 ? Math.log(magLoupe) / Math.log(maxMagnificationBar) : 0f));
            magnificationBar.setTwo(0f);
        } else {
            magnificationBar.setColors(colorZero, colorTwo, colorTwo);
            magnificationBar.setZoom(false);
            magnificationBar.setZero((float) (Math.log(mag) / Math.log(maxMagnificationBar)));
            magnificationBar.setOne((float) (loupeMode != 0 ? Math.log(magLoupe) / Math.log(maxMagnificationBar) : 0f));
            magnificationBar.setTwo(0f);
        }
    }

    /**
     * Builds the three popups, looks up the controls, sizes them from the screen width and hides
     * features the device lacks. It must run after setContentView and setCameraParameters.
     */
    private void createButtons() {
        menuPopup = new PopupWindow(this);

        menuPopup.setContentView(getLayoutInflater().inflate(R.layout.menu, null));

        menuPopup.setWidth(ActionBar.LayoutParams.MATCH_PARENT);
        menuPopup.setHeight(ActionBar.LayoutParams.MATCH_PARENT);
        menuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuPopup.setFocusable(true);

        menuPopup.setAnimationStyle(R.style.RightAnimation);

        // Closing the menu restarts the preview that onMenu stopped, but only in camera state,
        // with an open camera that is not already running.
        menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (state == 0 && !cameraRunning && camera != null) {
                    camera.startPreview();
                    cameraRunning = true;
                }
            }
        });

        galleryPopup = new PopupWindow(this);

        galleryPopup.setContentView(getLayoutInflater().inflate(R.layout.gallery, null));

        galleryPopup.setWidth(ActionBar.LayoutParams.MATCH_PARENT);
        galleryPopup.setHeight(ActionBar.LayoutParams.MATCH_PARENT);
        galleryPopup.setFocusable(true);

        galleryPopup.setAnimationStyle(R.style.LeftAnimation);

        // Leaving the gallery always turns its trash mode off, so the next visit starts in normal
        // mode. Leaving it for the camera, by back as by the exit button, restarts a preview that
        // onGallery stopped; this is posted because a picture chosen there sets state 2 only
        // after the dismiss.
        galleryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                scene.post(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 0 && !cameraRunning && camera != null) {
                            camera.startPreview();
                            cameraRunning = true;
                        }
                    }
                });

                if (galleryView.isTrash()) {
                    galleryView.setTrash(false);

                    ImageButton galleryTrashButton = (ImageButton) galleryPopup.getContentView().findViewById(R.id.gallery_trash_button);
                    galleryTrashButton.setSelected(false);
                    galleryTrashButton.setImageResource(R.drawable.trash);
                    galleryTrashButton.clearColorFilter();
                }
            }
        });

        galleryView = (GalleryView) galleryPopup.getContentView().findViewById(R.id.gallery_view);
        // Same steps as an external pick in onActivityResult, except that the gallery position is
        // kept so that trash and browsing work.
        galleryView.setOnPictureClickListener(new GalleryView.OnPictureClickListener() {
            @Override
            public void onPictureClick(int position) {
                // When the picture cannot be loaded, the result is null and the gallery stays
                // open.
                bitmap = galleryView.getBitmap(position);

                if (bitmap != null) {
                    galleryPopup.dismiss();

                    freeze = false;
                    lampLit = false;

                    pictureText.setText(galleryView.getName(position));

                    applyBitmap();

                    if (state < 2) {
                        preGalleryState = state;
                    }

                    state = 2;
                    sourceMode = 1;
                    applySourceMode();

                    sourceWidth = bitmap.getWidth();
                    sourceHeight = bitmap.getHeight();

                    applyScales();

                    checkPos();
                    applyPos();

                    picturePosition = position;

                    animateButtons();
                    updateMagnificationBar();
                }
            }
        });

        // A square delete confirmation, a quarter of the screen width on each side, shown centred
        // by onTrash.
        deletePopup = new PopupWindow(this);

        deletePopup.setContentView(getLayoutInflater().inflate(R.layout.delete, null));

        deletePopup.setAnimationStyle(R.style.CenterAnimation);

        deletePopup.setWidth(metrics.widthPixels / 4);
        deletePopup.setHeight(metrics.widthPixels / 4);
        deletePopup.setBackgroundDrawable(null);

        showButton = (ImageButton) findViewById(R.id.show_button);

        menuButton = (ImageButton) findViewById(R.id.menu_button);
        galleryButton = (ImageButton) findViewById(R.id.gallery_button);
        colorButton = (ImageButton) findViewById(R.id.color_button);
        loupeButton = (ImageButton) findViewById(R.id.loupe_button);
        lampButton = (ImageButton) findViewById(R.id.lamp_button);
        rotateButton = (ImageButton) findViewById(R.id.rotate_button);

        controlsTop = new View[]{menuButton, galleryButton, colorButton, loupeButton, lampButton, rotateButton};

        shareButton = (ImageButton) findViewById(R.id.share_button);
        saveButton = (ImageButton) findViewById(R.id.save_button);
        trashButton = (ImageButton) findViewById(R.id.trash_button);
        cameraButton = (ImageButton) findViewById(R.id.camera_button);

        freezeButton = (ImageButton) findViewById(R.id.freeze_button);

        browseLeftButton = (ImageButton) findViewById(R.id.browse_left_button);
        browseRightButton = (ImageButton) findViewById(R.id.browse_right_button);

        galleryExternalButton = (ImageButton) galleryPopup.getContentView().findViewById(R.id.gallery_external_button);
        galleryTrashButton = (ImageButton) galleryPopup.getContentView().findViewById(R.id.gallery_trash_button);
        galleryExitButton = (ImageButton) galleryPopup.getContentView().findViewById(R.id.gallery_exit_button);

        apertureBar = (ApertureSeekBar) findViewById(R.id.aperture_bar);
        magnificationBar = (MagnifierSeekBar) findViewById(R.id.magnification_bar);

        apertureBarFrame = findViewById(R.id.aperture_bar_frame);
        magnificationBarFrame = findViewById(R.id.magnification_bar_frame);

        pictureText = (TextView) findViewById(R.id.picture_text);

        controlsBottom = new View[]{shareButton, saveButton, trashButton, cameraButton};

        // Views turned by the orientation listener; the show button, browse buttons, picture text
        // and gallery exit button stay as laid out.
        rotates = new View[]{menuButton, galleryButton, colorButton, loupeButton, lampButton, rotateButton, shareButton, saveButton, trashButton, cameraButton, freezeButton, galleryExternalButton, galleryTrashButton};
        imageButtons = new View[]{showButton, menuButton, galleryButton, colorButton, loupeButton, lampButton, rotateButton, shareButton, saveButton, trashButton, cameraButton, freezeButton, browseLeftButton, browseRightButton, galleryExternalButton, galleryTrashButton, galleryExitButton};

        // Square buttons of one eighth of the screen width, which is 135 px on a 1080 px screen.
        for (View view : imageButtons) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = params.width = metrics.widthPixels / 8;
            view.setLayoutParams(params);
        }

        // Text height is 1/20 of the width (54 px on a 1080 px screen), with side padding of 1/80.
        pictureText.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.widthPixels / 20);
        pictureText.setPadding(metrics.widthPixels / 80, 0, metrics.widthPixels / 80, 0);

        // Tints the button red while it is pressed; returning false lets the click handler still
        // run.
        showButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showButton.setColorFilter(activeColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    showButton.clearColorFilter();
                }

                return false;
            }
        });

        browseLeftButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    browseLeftButton.setColorFilter(activeColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    browseLeftButton.clearColorFilter();
                }

                return false;
            }
        });

        browseRightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    browseRightButton.setColorFilter(activeColorFilter);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    browseRightButton.clearColorFilter();
                }

                return false;
            }
        });

        // hasMenuKey reveals the use-menu-key option. Without a flash, hasLamp is false, and the
        // lamp button and its spacer are hidden.
        hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        hasLamp = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (!hasLamp) {
            lampButton.setVisibility(View.GONE);

            findViewById(R.id.lamp_space).setVisibility(View.GONE);
        }

        if (hasMenuKey) {
            menuPopup.getContentView().findViewById(R.id.use_device_menu_key).setVisibility(View.VISIBLE);
        }

        if (!hasZoom) {
            menuPopup.getContentView().findViewById(R.id.use_device_zoom).setVisibility(View.GONE);
        }

        if (!hasAperture) {
            apertureBar.setVisibility(View.GONE);
        }

        // GONE when the user has hidden the rotate button, otherwise following show. The button is
        // tinted while an extra rotation is active.
        rotateButton.setVisibility(showRotateButton ? (show ? View.VISIBLE : View.INVISIBLE) : View.GONE);
        findViewById(R.id.rotate_space).setVisibility(showRotateButton ? (show ? View.VISIBLE : View.INVISIBLE) : View.GONE);

        rotateButton.setSelected(sourceRotationOffset != 0);
        rotateButton.setColorFilter(sourceRotationOffset != 0 ? activeColorFilter : null);

        ((SettingsCheckBox) menuPopup.getContentView().findViewById(R.id.show_rotate_button_box)).setChecked(showRotateButton);

        // Without mounted external storage, the storage features and their help entries are
        // hidden.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            galleryButton.setVisibility(View.GONE);

            findViewById(R.id.gallery_space).setVisibility(View.GONE);

            shareButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);

            galleryExternalButton.setVisibility(View.GONE);

            menuPopup.getContentView().findViewById(R.id.info_gallery).setVisibility(View.GONE);
            menuPopup.getContentView().findViewById(R.id.info_flip_left).setVisibility(View.GONE);
            menuPopup.getContentView().findViewById(R.id.info_flip_right).setVisibility(View.GONE);
            menuPopup.getContentView().findViewById(R.id.info_pick_external).setVisibility(View.GONE);
            menuPopup.getContentView().findViewById(R.id.info_save).setVisibility(View.GONE);
            menuPopup.getContentView().findViewById(R.id.info_share).setVisibility(View.GONE);
            menuPopup.getContentView().findViewById(R.id.info_trash).setVisibility(View.GONE);
        }

        if (!hasZoom) {
            menuPopup.getContentView().findViewById(R.id.info_zoom).setVisibility(View.GONE);
        }

        if (!hasLamp) {
            menuPopup.getContentView().findViewById(R.id.info_lamp).setVisibility(View.GONE);
        }

        if (!hasAperture) {
            menuPopup.getContentView().findViewById(R.id.info_aperture).setVisibility(View.GONE);
        }

        ((LinearLayout) menuPopup.getContentView().findViewById(R.id.misc_view)).setPadding(Math.round(metrics.widthPixels * 0.05f), Math.round(metrics.widthPixels * 0.075f), Math.round(metrics.widthPixels * 0.05f), 0);
    }

    /**
     * Syncs the menu's controls and focus options with the current settings and device support. It
     * runs on each onResume after load and setCameraParameters.
     */
    private void initButtons() {
        // inverse of soundVolume = 0.01^(1 - progress/100)
        int per = (int) Math.round(Math.log10(soundVolume) * 50.0 + 100.0);
        // A saved volume of 0.1 gives 50; 0.001 gives -50, which is clamped to 0.
        per = Math.min(100, Math.max(0, per));
        ((SettingsSeekBar) menuPopup.getContentView().findViewById(R.id.sound_volume_bar)).setProgress(per);

        ((SettingsSeekBar) menuPopup.getContentView().findViewById(R.id.custom_focus_area_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Linear from 0.1 at progress 0 to 0.6 at progress 100; progress 50 gives 0.35.
                focusAreaSize = 0.1f * (1f - progress / 100f) + 0.6f * progress / 100f;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        ((SettingsSeekBar) menuPopup.getContentView().findViewById(R.id.freeze_delay_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 2.5 ms per step: progress 100 gives a 250 ms delay.
                freezeDelay = Math.round(2500f / 1000f * progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        ((SettingsSeekBar) menuPopup.getContentView().findViewById(R.id.distortion_extent_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Linear in progress, with 50 giving the field's starting value; the uniform is
                // sent only when the finger is lifted.
                distortionLoupe = progress * 0.42857146f / 50f;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyDistortionLoupe();
            }
        });

        ((RadioGroup) menuPopup.getContentView().findViewById(R.id.focus_radio)).check(tappingFocusOn ? R.id.focus_tapping_radio : R.id.focus_continuously_radio);
        ((SettingsCheckBox) menuPopup.getContentView().findViewById(R.id.freeze_when_in_focus)).setChecked(freezeWhenInFocusOn);
        ((SettingsCheckBox) menuPopup.getContentView().findViewById(R.id.sound_effects)).setChecked(soundEffectsOn);
        ((SettingsCheckBox) menuPopup.getContentView().findViewById(R.id.custom_focus_area)).setChecked(customFocusAreaOn);
        ((SettingsCheckBox) menuPopup.getContentView().findViewById(R.id.keep_camera_on_when_not_shown)).setChecked(keepCameraOnWhenNotShown);

        ((RadioGroup) menuPopup.getContentView().findViewById(R.id.background_radio)).check(colorBackground == 0 ? R.id.gray_background_radio : R.id.original_background_radio);
        ((SettingsCheckBox) menuPopup.getContentView().findViewById(R.id.show_rotate_button_box)).setChecked(showRotateButton);
        ((SettingsCheckBox) menuPopup.getContentView().findViewById(R.id.use_device_zoom)).setChecked(useZoom);
        ((SettingsCheckBox) menuPopup.getContentView().findViewById(R.id.brigh_screen)).setChecked(brightScreen);
        ((SettingsCheckBox) menuPopup.getContentView().findViewById(R.id.use_device_menu_key)).setChecked(useMenuKey);

        ((ImageButton) menuPopup.getContentView().findViewById(R.id.menu_info_button)).setColorFilter(0xff000000);
        ((ImageButton) menuPopup.getContentView().findViewById(R.id.menu_misc_button)).setColorFilter(0xff000000);

        // indent is 6/80 of the screen width, 81 px on a 1080 px screen. A quarter of it is used
        // for gaps.
        int indent = Math.round(metrics.widthPixels * 6f / 80f);

        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.focus_continuously_radio).getLayoutParams()).setMargins(0, 0, 0, indent / 4);
        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.focus_tapping_radio).getLayoutParams()).setMargins(0, 0, 0, indent / 4);
        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.freeze_when_in_focus).getLayoutParams()).setMargins(0, 0, 0, indent / 4);
        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.sound_effects).getLayoutParams()).setMargins(0, 0, 0, indent / 4);
        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.sound_volume_text).getLayoutParams()).setMargins(0, 0, 0, indent / 4);
        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.sound_volume_bar).getLayoutParams()).setMargins(0, 0, 0, indent / 4);
        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.custom_focus_area).getLayoutParams()).setMargins(0, 0, 0, indent / 4);
        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.custom_focus_area_text).getLayoutParams()).setMargins(0, 0, 0, indent / 4);
        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.custom_focus_area_bar).getLayoutParams()).setMargins(0, 0, 0, indent / 4);

        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.gray_background_radio).getLayoutParams()).setMargins(0, 0, 0, indent / 4);
        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.show_rotate_button_box).getLayoutParams()).setMargins(0, 0, 0, indent / 4);
        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.brigh_screen).getLayoutParams()).setMargins(0, 0, 0, indent / 4);
        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.use_device_zoom).getLayoutParams()).setMargins(0, 0, 0, indent / 4);
        ((LinearLayout.LayoutParams) menuPopup.getContentView().findViewById(R.id.use_device_menu_key).getLayoutParams()).setMargins(0, 0, 0, indent / 4);

        // With no supported focus mode, the whole focus group is hidden. When only the continuous
        // mode is missing, the tapping radio is shown as a plain, indented label.
        if (continuousFocusMode == null && tappingFocusMode == null) {
            menuPopup.getContentView().findViewById(R.id.focus_group).setVisibility(View.GONE);
        } else {
            if (continuousFocusMode == null) {
                menuPopup.getContentView().findViewById(R.id.focus_continuously_radio).setVisibility(View.GONE);
                SettingsRadioButton tappingRadio = (SettingsRadioButton) menuPopup.getContentView().findViewById(R.id.focus_tapping_radio);
                tappingRadio.setButtonDrawable(null);
                tappingRadio.setPadding(indent, 0, 0, 0);
            }

            if (tappingFocusMode == null) {
                menuPopup.getContentView().findViewById(R.id.focus_tapping_radio).setVisibility(View.GONE);
            }

            // The camera's limit on focus areas; 0 means no custom focus area can be set.
            int maxNumFocusAreas = camera != null ? camera.getParameters().getMaxNumFocusAreas() : 0;

            if (tappingFocusMode == null) {
                menuPopup.getContentView().findViewById(R.id.focus_tapping_radio).setVisibility(View.GONE);
                ((RadioGroup) menuPopup.getContentView().findViewById(R.id.focus_radio)).check(R.id.focus_continuously_radio);

                menuPopup.getContentView().findViewById(R.id.freeze_when_in_focus).setVisibility(View.GONE);
                menuPopup.getContentView().findViewById(R.id.sound_effects).setVisibility(View.GONE);
                menuPopup.getContentView().findViewById(R.id.sound_volume_text).setVisibility(View.GONE);
                menuPopup.getContentView().findViewById(R.id.sound_volume_bar).setVisibility(View.GONE);

                menuPopup.getContentView().findViewById(R.id.custom_focus_area).setVisibility(View.GONE);
                menuPopup.getContentView().findViewById(R.id.custom_focus_area_text).setVisibility(View.GONE);
                menuPopup.getContentView().findViewById(R.id.custom_focus_area_bar).setVisibility(View.GONE);
                menuPopup.getContentView().findViewById(R.id.keep_camera_on_when_not_shown).setVisibility(View.GONE);
            } else if (maxNumFocusAreas == 0) {
                // Tap focus without focus areas: the tapping sub-options follow tappingFocusOn,
                // and the custom area options are hidden.
                menuPopup.getContentView().findViewById(R.id.freeze_when_in_focus).setEnabled(tappingFocusOn);
                menuPopup.getContentView().findViewById(R.id.sound_effects).setEnabled(tappingFocusOn);
                menuPopup.getContentView().findViewById(R.id.sound_volume_text).setEnabled(tappingFocusOn);
                menuPopup.getContentView().findViewById(R.id.sound_volume_bar).setEnabled(tappingFocusOn);

                menuPopup.getContentView().findViewById(R.id.custom_focus_area).setVisibility(View.GONE);
                menuPopup.getContentView().findViewById(R.id.custom_focus_area_text).setVisibility(View.GONE);
                menuPopup.getContentView().findViewById(R.id.custom_focus_area_bar).setVisibility(View.GONE);

                menuPopup.getContentView().findViewById(R.id.keep_camera_on_when_not_shown).setVisibility(View.GONE);
            } else {
                // Full support: each sub-option is enabled only while the options it depends on
                // are on, and the nested ones are indented.
                menuPopup.getContentView().findViewById(R.id.freeze_when_in_focus).setEnabled(tappingFocusOn);
                menuPopup.getContentView().findViewById(R.id.sound_effects).setEnabled(tappingFocusOn);
                menuPopup.getContentView().findViewById(R.id.sound_volume_text).setEnabled(tappingFocusOn && soundEffectsOn);
                menuPopup.getContentView().findViewById(R.id.sound_volume_bar).setEnabled(tappingFocusOn && soundEffectsOn);
                menuPopup.getContentView().findViewById(R.id.custom_focus_area).setEnabled(tappingFocusOn);
                menuPopup.getContentView().findViewById(R.id.custom_focus_area_text).setEnabled(tappingFocusOn && customFocusAreaOn);
                menuPopup.getContentView().findViewById(R.id.custom_focus_area_bar).setEnabled(tappingFocusOn && customFocusAreaOn);
                menuPopup.getContentView().findViewById(R.id.keep_camera_on_when_not_shown).setEnabled(tappingFocusOn && customFocusAreaOn);

                menuPopup.getContentView().findViewById(R.id.sound_volume_text).setPadding(indent, 0, 0, 0);
                menuPopup.getContentView().findViewById(R.id.sound_volume_bar).setPadding(indent, 0, 0, 0);
                menuPopup.getContentView().findViewById(R.id.custom_focus_area_text).setPadding(indent, 0, 0, 0);
                menuPopup.getContentView().findViewById(R.id.custom_focus_area_bar).setPadding(indent, 0, 0, 0);

                menuPopup.getContentView().findViewById(R.id.tapping_group).setPadding(indent, 0, 0, 0);

            }
        }

        // An aperture of 0.5 shows as progress 50.
        apertureBar.setProgress(Math.round(aperture * 100f));

        // The gallery view receives the same combined rotation that the live source is drawn with.
        galleryView.setSourceOrientation(sourceRotation + sourceRotationOffset);
        galleryView.setRotation(sourceRotation + sourceRotationOffset);

        View menuInfoView = menuPopup.getContentView().findViewById(R.id.menu_info_view);
        View menuMiscView = menuPopup.getContentView().findViewById(R.id.menu_misc_view);
        View menuSettingsView = menuPopup.getContentView().findViewById(R.id.menu_settings_view);

        ImageButton menuInfoButton = (ImageButton) menuPopup.getContentView().findViewById(R.id.menu_info_button);
        ImageButton menuMiscButton = (ImageButton) menuPopup.getContentView().findViewById(R.id.menu_misc_button);
        ImageButton menuSettingsButton = (ImageButton) menuPopup.getContentView().findViewById(R.id.menu_settings_button);

        // The tab whose view is showing gets a disabled, untinted button with no background, and
        // the other two are enabled and tinted black. This matches what onMenuInfo, onMenuMisc and
        // onMenuSettings do.
        if (menuInfoView.getVisibility() == View.INVISIBLE) {
            menuInfoButton.setEnabled(true);
            menuInfoButton.setColorFilter(0xff000000);
            menuInfoButton.setBackgroundResource(android.R.drawable.btn_default);

        } else {
            menuInfoButton.setEnabled(false);
            menuInfoButton.clearColorFilter();
            menuInfoButton.setBackground(null);
        }

        if (menuMiscView.getVisibility() == View.INVISIBLE) {
            menuMiscButton.setEnabled(true);
            menuMiscButton.setColorFilter(0xff000000);
            menuMiscButton.setBackgroundResource(android.R.drawable.btn_default);
        } else {
            menuMiscButton.setEnabled(false);
            menuMiscButton.clearColorFilter();
            menuMiscButton.setBackground(null);
        }

        if (menuSettingsView.getVisibility() == View.INVISIBLE) {
            menuSettingsButton.setEnabled(true);
            menuSettingsButton.setColorFilter(0xff000000);
            menuSettingsButton.setBackgroundResource(android.R.drawable.btn_default);

        } else {
            menuSettingsButton.setEnabled(false);
            menuSettingsButton.clearColorFilter();
            menuSettingsButton.setBackground(null);
        }
    }

    /**
     * Connects the aperture, magnification and sound volume bars to the camera parameters and the
     * view state.
     */
    private void seekBarListeners() {
        apertureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags change the exposure, so setProgress in initButtons does not
                // reach the camera.
                if (fromUser && hasAperture) {
                    Camera.Parameters params = camera.getParameters();

                    int minExposure = params.getMinExposureCompensation();
                    int maxExposure = params.getMaxExposureCompensation();

                    aperture = progress / 100f;

                    params.setExposureCompensation(Math.round(minExposure * (1f - aperture) + maxExposure * aperture));

                    camera.setParameters(params);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        magnificationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Camera zoom path: the zoom is stored as a fraction, and the pan is rescaled
                    // by the change in optical ratio.
                    if (hasZoom && useZoom && state == 0) {
                        Camera.Parameters params = camera.getParameters();
                        int oldZoom = params.getZoom();

                        zoom = progress / 100f;
                        int newZoom = Math.round(params.getMaxZoom() * zoom);

                        params.setZoom(newZoom);

                        camera.setParameters(params);

                        List<Integer> zoomRatios = params.getZoomRatios();

                        // getZoomRatios gives each zoom index's magnification times 100; moving
                        // from ratio 100 to 200 gives deltaMag 2 and doubles xPos and yPos.
                        float deltaMag = (float) zoomRatios.get(newZoom) / (float) zoomRatios.get(oldZoom);

                        xPos *= deltaMag;
                        yPos *= deltaMag;

                        // With a loupe on, an extra shift based on the loupe centre and mag is
                        // subtracted as well.
                        if (loupeMode > 0) {
                            xPos -= xPosLoupe * (deltaMag - 1f) / mag;
                            yPos -= yPosLoupe * (deltaMag - 1f) / mag;
                        }

                        checkPos();
                        applyPos();
                    } else {
                        // Digital path: progress 0 gives magnification 1, 50 gives about 4.47 and
                        // 100 gives 20.
                        float newMag = (float) Math.pow(maxMagnificationBar, progress / 100f);

                        if (loupeMode == 0) {
                            mag = newMag;
                        } else {
                            // The loupe centre's offset is removed at the old magnification and
                            // added back at the new one, so the point under the loupe stays put.
                            xPos -= xPosLoupe / mag;
                            yPos -= yPosLoupe / mag;
                            mag = newMag;
                            xPos += xPosLoupe / mag;
                            yPos += yPosLoupe / mag;

                        }

                        checkPos();
                        applyMagPos();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        ((SettingsSeekBar) menuPopup.getContentView().findViewById(R.id.sound_volume_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // A programmatic setProgress in initButtons does not overwrite the saved volume.
                if (fromUser) {
                    // The inverse of the formula in initButtons: 0 gives 0.01, 50 gives 0.1 and
                    // 100 gives 1.
                    soundVolume = (float) Math.pow(0.01f, 1f - progress / 100f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Brings each control's visibility in line with show, state, picturePosition and the gallery
     * size, and animates only the views whose visibility actually changes.
     */
    private void animateButtons() {

        // The show button flips upside down by animating its Y scale from 1 to -1 or back;
        // isSelected records which way it faces.
        if (show && !showButton.isSelected()) {
            ValueAnimator animator = ValueAnimator.ofFloat(1f, -1f);
            animator.setDuration(animationDuration);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    showButton.setScaleY((float) animation.getAnimatedValue());
                }
            });

            animator.start();

            showButton.setSelected(true);
        } else if (!show && showButton.isSelected()) {
            ValueAnimator animator = ValueAnimator.ofFloat(-1f, 1f);
            animator.setDuration(animationDuration);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    showButton.setScaleY((float) animation.getAnimatedValue());
                }
            });

            animator.start();

            showButton.setSelected(false);
        }

        // Top controls follow show, except those set to GONE for missing features.
        for (View controlTopView : controlsTop) {
            if (controlTopView.getVisibility() != View.GONE) {
                if (show && controlTopView.getVisibility() == View.INVISIBLE) {
                    controlTopView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in_top));
                    controlTopView.setVisibility(View.VISIBLE);
                } else if (!show && controlTopView.getVisibility() == View.VISIBLE) {
                    controlTopView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_top));
                    controlTopView.setVisibility(View.INVISIBLE);
                }
            }
        }

        // With controls shown, the aperture bar appears only in state 0, share in states 1 and 2,
        // save only in state 1, trash only for a gallery picture, and the camera button in state
        // 2.
        if (show) {
            if (state == 0 && apertureBarFrame.getVisibility() == View.INVISIBLE) {
                apertureBarFrame.setAnimation(createBottomParentAnimation(true));
                apertureBarFrame.setVisibility(View.VISIBLE);
            } else if (state != 0 && apertureBarFrame.getVisibility() == View.VISIBLE) {
                apertureBarFrame.setAnimation(createBottomParentAnimation(false));
                apertureBarFrame.setVisibility(View.INVISIBLE);
            }

            if (state != 0 && shareButton.getVisibility() == View.INVISIBLE) {
                shareButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in_bottom));
                shareButton.setVisibility(View.VISIBLE);
            } else if (state == 0 && shareButton.getVisibility() == View.VISIBLE) {
                shareButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_bottom));
                shareButton.setVisibility(View.INVISIBLE);
            }

            if (state == 1 && saveButton.getVisibility() == View.INVISIBLE) {
                saveButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in_bottom));
                saveButton.setVisibility(View.VISIBLE);
            } else if (state != 1 && saveButton.getVisibility() == View.VISIBLE) {
                saveButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_bottom));
                saveButton.setVisibility(View.INVISIBLE);
            }

            if (state == 2 && picturePosition >= 0 && trashButton.getVisibility() == View.INVISIBLE) {
                trashButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in_bottom));
                trashButton.setVisibility(View.VISIBLE);
            } else if ((state != 2 || picturePosition < 0) && trashButton.getVisibility() == View.VISIBLE) {
                trashButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_bottom));
                trashButton.setVisibility(View.INVISIBLE);
            }

            if (state > 1 && cameraButton.getVisibility() == View.INVISIBLE) {
                cameraButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in_bottom));
                cameraButton.setVisibility(View.VISIBLE);
            } else if (state <= 1 && cameraButton.getVisibility() == View.VISIBLE) {
                cameraButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_bottom));
                cameraButton.setVisibility(View.INVISIBLE);
            }

            // Left browse needs a gallery picture after the first one, and right browse needs one
            // before the last. With 3 files, position 0 shows only right and position 2 shows only
            // left.
            if (state == 2 && picturePosition > 0 && picturePosition < galleryView.getNumberOfFiles() && browseLeftButton.getVisibility() == View.INVISIBLE) {
                browseLeftButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in_left));
                browseLeftButton.setVisibility(View.VISIBLE);
            } else if ((state != 2 || picturePosition <= 0 || picturePosition >= galleryView.getNumberOfFiles()) && browseLeftButton.getVisibility() == View.VISIBLE) {
                browseLeftButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_left));
                browseLeftButton.setVisibility(View.INVISIBLE);
            }

            if (state == 2 && picturePosition >= 0 && picturePosition < galleryView.getNumberOfFiles() - 1 && browseRightButton.getVisibility() == View.INVISIBLE) {
                browseRightButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in_right));
                browseRightButton.setVisibility(View.VISIBLE);
            } else if ((state != 2 || picturePosition < 0 || picturePosition >= galleryView.getNumberOfFiles() - 1) && browseRightButton.getVisibility() == View.VISIBLE) {
                browseRightButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_right));
                browseRightButton.setVisibility(View.INVISIBLE);
            }

            if (state == 2 && pictureText.getVisibility() == View.INVISIBLE) {
                pictureText.setAnimation(createBottomParentAnimation(true));
                pictureText.setVisibility(View.VISIBLE);
            } else if (state != 2 && pictureText.getVisibility() == View.VISIBLE) {
                pictureText.setAnimation(createBottomParentAnimation(false));
                pictureText.setVisibility(View.INVISIBLE);
            }
        } else {

            // With controls hidden, each visible bottom control and the picture text are scaled
            // out.
            if (apertureBarFrame.getVisibility() == View.VISIBLE) {
                apertureBarFrame.setAnimation(createBottomParentAnimation(false));
                apertureBarFrame.setVisibility(View.INVISIBLE);
            }

            if (shareButton.getVisibility() == View.VISIBLE) {
                shareButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_bottom));
                shareButton.setVisibility(View.INVISIBLE);
            }

            if (saveButton.getVisibility() == View.VISIBLE) {
                saveButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_bottom));
                saveButton.setVisibility(View.INVISIBLE);
            }

            if (trashButton.getVisibility() == View.VISIBLE) {
                trashButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_bottom));
                trashButton.setVisibility(View.INVISIBLE);
            }

            if (cameraButton.getVisibility() == View.VISIBLE) {
                cameraButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_bottom));
                cameraButton.setVisibility(View.INVISIBLE);
            }

            if (browseLeftButton.getVisibility() == View.VISIBLE) {
                browseLeftButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_left));
                browseLeftButton.setVisibility(View.INVISIBLE);
            }

            if (browseRightButton.getVisibility() == View.VISIBLE) {
                browseRightButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_right));
                browseRightButton.setVisibility(View.INVISIBLE);
            }

            if (pictureText.getVisibility() == View.VISIBLE) {
                pictureText.setAnimation(createBottomParentAnimation(false));
                pictureText.setVisibility(View.INVISIBLE);
            }
        }

        // The freeze button ignores show: it is visible in the camera and frozen states and hidden
        // for pictures.
        if (state <= 1 && freezeButton.getVisibility() == View.INVISIBLE) {
            freezeButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in_bottom));
            freezeButton.setVisibility(View.VISIBLE);
        } else if (state > 1 && freezeButton.getVisibility() == View.VISIBLE) {
            freezeButton.setAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_out_bottom));
            freezeButton.setVisibility(View.INVISIBLE);
        }

        if (show && magnificationBarFrame.getVisibility() == View.INVISIBLE) {
            magnificationBarFrame.setAnimation(createBottomParentAnimation(true));
            magnificationBarFrame.setVisibility(View.VISIBLE);
        } else if (!show && magnificationBarFrame.getVisibility() == View.VISIBLE) {
            magnificationBarFrame.setAnimation(createBottomParentAnimation(false));
            magnificationBarFrame.setVisibility(View.INVISIBLE);
        }

        // Asks for a new layout pass on the GL view after the visibility changes.
        scene.requestLayout();
    }

    /**
     * Vertical scale from nothing to full height, or back, with the pivot at the parent's bottom
     * edge, so the view grows up from the bottom. It decelerates when appearing and accelerates
     * when leaving.
     */
    private Animation createBottomParentAnimation(boolean appear) {
        Animation animation = new ScaleAnimation(1, 1,
                appear ? 0 : 1, appear ? 1 : 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 1);
        animation.setDuration(animationDuration);

        if (appear) {
            animation.setInterpolator(new DecelerateInterpolator());
        } else {
            animation.setInterpolator(new AccelerateInterpolator());
        }

        return animation;
    }

    /**
     * Returns the content provider's display name for content URIs. Otherwise, or when the
     * provider gives none, it returns the last path segment: a path ending in /photos/cat.jpg
     * gives cat.jpg.
     */
    public String getFileName(Uri uri) {
        String result = null;

        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (result == null) {
            result = uri.getPath();

            int cut = result.lastIndexOf('/');

            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

    /**
     * Animates a rotation between two angles about the view's centre when the view is visible; an
     * invisible view gets the final rotation at once.
     */
    private void orientView(final View v, int fromOffset, final int toOffset) {

        if (v.getVisibility() == View.VISIBLE) {
            RotateAnimation animation = new RotateAnimation(fromOffset, toOffset, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(animationDuration);
            animation.setFillAfter(true);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.clearAnimation();
                    v.setRotation(toOffset);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            // The rotation property is reset to 0 so the animation's angles act as absolute. At
            // the end the animation is cleared and the final angle moves into the property, so it
            // outlasts the animation.
            v.setRotation(0f);
            v.startAnimation(animation);
        } else {
            v.clearAnimation();
            v.setRotation(toOffset);
        }
    }

    /**
     * Turns the current focus target into a camera focus area and positions the focus overlay to
     * match. It returns whether an area was set, and clears autoFocusOngoing when none was.
     */
    private boolean setFocusArea() {

        if (camera == null) {
            return false;
        }

        Camera.Parameters params = camera.getParameters();
        int maxNumFocusAreas = params.getMaxNumFocusAreas();
        boolean focusAreaPossible = false;

        if (maxNumFocusAreas > 0) {
            // The target is the loupe centre when a loupe is on, otherwise the last touch point.
            // Its half-size is the loupe's inscribed square reduced by magLoupe, or focusAreaSize
            // times the shorter screen side.
            float focusAreaCenterX = xScreenScale * (loupeMode > 0 ? xPosLoupe : touchX);
            float focusAreaCenterY = yScreenScale * (loupeMode > 0 ? yPosLoupe : touchY);
            float focusAreaDistance = loupeMode > 0 ? radiusLoupe / 1.4142f / magLoupe : min(xScreenScale, yScreenScale) * focusAreaSize;

            // Screen to source: magnification is undone first, then the pan. For a tap at the
            // centre with mag 1, no pan, no loupe and focusAreaSize 0.25, x0 is -0.25 and x1 is
            // 0.25.
            float x0 = focusAreaCenterX - focusAreaDistance;
            x0 = x0 / mag - xScreenScale * xPos;

            float x1 = focusAreaCenterX + focusAreaDistance;
            x1 = x1 / mag - xScreenScale * xPos;

            float y0 = focusAreaCenterY - focusAreaDistance;
            y0 = y0 / mag - yScreenScale * yPos;

            float y1 = focusAreaCenterY + focusAreaDistance;
            y1 = y1 / mag - yScreenScale * yPos;

            // Applies the source scale matrix as in the field comment, then scales to the camera's
            // area coordinates of -1000 to 1000 and clamps. The y values are negated because
            // camera area y grows downward while this code's y grows upward. With an identity
            // matrix the centre tap above gives -250 to 250 on both axes.
            float a0 = xxSourceScale * x0 + xySourceScale * y0;
            float a1 = xxSourceScale * x1 + xySourceScale * y1;

            float areaLeft = max(-1000f, min(a0 * 1000f, a1 * 1000f));
            float areaRight = min(1000f, max(a0 * 1000f, a1 * 1000f));

            float b0 = yxSourceScale * x0 + yySourceScale * y0;
            float b1 = yxSourceScale * x1 + yySourceScale * y1;

            float areaBottom = max(-1000f, min(b0 * -1000f, b1 * -1000f));
            float areaTop = min(1000f, max(b0 * -1000f, b1 * -1000f));

            // An area squeezed to nothing by clamping, such as a target wholly off the source, is
            // not sent to the camera.
            if (round(areaLeft) < round(areaRight) && round(areaBottom) < round(areaTop)) {

                focusAreaPossible = true;

                Rect rect = new Rect(round(areaLeft), round(areaBottom), round(areaRight), round(areaTop));

                // A single area with weight 1000.
                Camera.Area area = new Camera.Area(rect, 1000);

                List<Camera.Area> focusAreas = new ArrayList<>(1);
                focusAreas.add(area);

                params.setFocusAreas(focusAreas);
                camera.setParameters(params);

                // Inverts the 2x2 source matrix (det carries the factor 1000) and reapplies pan
                // and magnification. The overlay therefore marks the clamped area actually sent
                // rather than the requested one.
                float det = (xxSourceScale * yySourceScale - xySourceScale * yxSourceScale) * 1000f;
                float areaLeftScreenPos = xScreenScale * xPos + (yySourceScale * areaLeft + xySourceScale * areaBottom) / det;
                areaLeftScreenPos *= mag;
                float areaRightScreenPos = xScreenScale * xPos + (yySourceScale * areaRight + xySourceScale * areaTop) / det;
                areaRightScreenPos *= mag;
                float areaBottomScreenPos = yScreenScale * yPos - (yxSourceScale * areaLeft + xxSourceScale * areaBottom) / det;
                areaBottomScreenPos *= mag;
                float areaTopScreenPos = yScreenScale * yPos - (yxSourceScale * areaRight + xxSourceScale * areaTop) / det;
                areaTopScreenPos *= mag;

                float xPosFocusTemp = (areaLeftScreenPos + areaRightScreenPos) / 2f;
                // With a loupe on, the overlay is pushed out from the loupe centre and enlarged by
                // magLoupe.
                final float xFocusPos = xPosFocusTemp + (loupeMode > 0 ? (magLoupe - 1f) * (xPosFocusTemp - xScreenScale * xPosLoupe) : 0f);
                float yPosFocusTemp = (areaTopScreenPos + areaBottomScreenPos) / 2f;
                final float yFocusPos = yPosFocusTemp + (loupeMode > 0 ? (magLoupe - 1f) * (yPosFocusTemp - yScreenScale * yPosLoupe) : 0f);
                final float xFocusSize = (loupeMode > 0 ? magLoupe : 1f) * abs(areaRightScreenPos - areaLeftScreenPos) / 2f;
                final float yFocusSize = (loupeMode > 0 ? magLoupe : 1f) * abs(areaTopScreenPos - areaBottomScreenPos) / 2f;

                // Uniform writes are queued to the GL thread, which owns the context.
                scene.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Renderer.glUniform2f(renderer.posFocusH, xFocusPos, yFocusPos);
                        Renderer.glUniform2f(renderer.sizeFocusH, xFocusSize, yFocusSize);
                    }
                });
            } else {
                autoFocusOngoing = false;
            }
        } else {
            autoFocusOngoing = false;
        }

        return focusAreaPossible;
    }

    /**
     * Starts one autofocus at a time, with an optional custom area, the overlay, a sound and
     * freeze-on-focus; a call made while one is running returns at once.
     */
    private void setFocusCallback() {

        if (autoFocusOngoing) {
            return;
        }

        autoFocusOngoing = true;

        if (customFocusAreaOn) {
            // When no custom area can be set, the autofocus is skipped altogether.
            autoFocusOngoing = setFocusArea();
        }

        if (autoFocusOngoing) {

            if (customFocusAreaOn) {
                scene.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay shows value 1 while the camera focuses, but only when a
                        // custom area is in use.
                        Renderer.glUniform1i(renderer.showFocusH, 1);

                        scene.requestRender();
                    }
                });
            }

            // Only the first callback of this autofocus call is handled.
            firstAutoFocusCallback = true;

            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(final boolean success, Camera camera) {

                    if (firstAutoFocusCallback) {
                        firstAutoFocusCallback = false;

                        if (customFocusAreaOn) {
                            scene.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    // Shows 2 for success or 3 for failure for 250 ms, then hides
                                    // the overlay. With a custom area, autoFocusOngoing is cleared
                                    // only after the overlay hides, so taps during the display are
                                    // ignored; without one it is cleared at once.
                                    Renderer.glUniform1i(renderer.showFocusH, success ? 2 : 3);

                                    scene.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            scene.queueEvent(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Renderer.glUniform1i(renderer.showFocusH, 0);
                                                    scene.requestRender();

                                                    autoFocusOngoing = false;
                                                }
                                            });

                                        }
                                    }, 250);
                                }
                            });
                        } else {
                            autoFocusOngoing = false;
                        }

                        // Freeze-on-focus captures a frame after a successful focus.
                        if (success && freezeWhenInFocusOn) {
                            setAutoFocusFreeze();
                        }

                        if (soundEffectsOn) {
                            // A failure sounds at a quarter of the volume: with soundVolume 0.1 it
                            // plays at 0.025.
                            soundPool.play(success ? focusSuccess : focusFail, soundVolume * (success ? 1f : 0.25f), soundVolume * (success ? 1f : 0.25f), 0, 0, 1f);
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the system uninstall screen for this package; the start-up warnings use it.
     */
    private void uninstall() {
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Shows the banner and loads a new ad only when ads are not skipped and the box is checked;
     * once ads are skipped, the box itself is hidden.
     */
    public void applySkipAds() {
        adView.setVisibility(skipAds || savedSkipAds || !showAdsBoxChecked ? View.GONE : View.VISIBLE);

        if (!skipAds && !savedSkipAds && showAdsBoxChecked) {
            adView.loadAd(new AdRequest.Builder().build());
        }

        SettingsCheckBox skipAdsBox = (SettingsCheckBox) menuPopup.getContentView().findViewById(R.id.show_ads);
        skipAdsBox.setChecked(showAdsBoxChecked);
        skipAdsBox.setVisibility(skipAds || savedSkipAds ? View.GONE : View.VISIBLE);
    }

    public void checkPurchases() {}

    public void buyDonate() {}

    public void consumeDonate() {}

    public void consumeBuyDonate() {}

    /**
     * Writes the user settings to the activity's private preferences. commit writes synchronously
     * before onPause returns, and each key must match the one in load.
     */
    public void save() {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();

        editor.putBoolean("showGesturesInitMessage", showGesturesInitMessage);
        editor.putBoolean("showDistortionInitDialog", showDistortionInitDialog);
        editor.putBoolean("showPatternAmplifierInitMessage", showPatternAmplifierInitMessage);

        editor.putBoolean("soundEffectsOn", soundEffectsOn);
        editor.putBoolean("keepCameraOnWhenNotShown", keepCameraOnWhenNotShown);
        editor.putBoolean("continuousFocusOn", continuousFocusOn);
        editor.putBoolean("tappingFocusOn", tappingFocusOn);
        editor.putBoolean("freezeWhenInFocusOn", freezeWhenInFocusOn);
        editor.putBoolean("customFocusAreaOn", customFocusAreaOn);
        editor.putBoolean("useZoom", useZoom);
        editor.putBoolean("showRotateButton", showRotateButton);
        editor.putBoolean("brightScreen", brightScreen);
        editor.putBoolean("savedSkipAds", savedSkipAds);
        editor.putBoolean("showAdsBoxChecked", showAdsBoxChecked);

        editor.putInt("colorBackground", colorBackground);
        editor.putInt("freezeDelay", freezeDelay);
        editor.putInt("sourceRotationOffset", sourceRotationOffset);

        editor.putFloat("aperture", aperture);
        editor.putFloat("zoom", zoom);
        editor.putFloat("focusAreaSize", focusAreaSize);
        editor.putFloat("soundVolume", soundVolume);

        editor.commit();
    }

    /**
     * Reads every key that save writes; the defaults given here apply when a key is missing, as on
     * a first start.
     */
    public void load() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        showGesturesInitMessage = prefs.getBoolean("showGesturesInitMessage", true);
        showDistortionInitDialog = prefs.getBoolean("showDistortionInitDialog", true);
        showPatternAmplifierInitMessage = prefs.getBoolean("showPatternAmplifierInitMessage", true);

        soundEffectsOn = prefs.getBoolean("soundEffectsOn", true);
        keepCameraOnWhenNotShown = prefs.getBoolean("keepCameraOnWhenNotShown", false);
        continuousFocusOn = prefs.getBoolean("continuousFocusOn", true);
        tappingFocusOn = prefs.getBoolean("tappingFocusOn", false);
        freezeWhenInFocusOn = prefs.getBoolean("freezeWhenInFocusOn", false);
        customFocusAreaOn = prefs.getBoolean("customFocusAreaOn", false);
        useZoom = prefs.getBoolean("useZoom", true);
        showRotateButton = prefs.getBoolean("showRotateButton", true);
        brightScreen = prefs.getBoolean("brightScreen", true);
        savedSkipAds = prefs.getBoolean("savedSkipAds", false);
        showAdsBoxChecked = prefs.getBoolean("showAdsBoxChecked", true);

        colorBackground = prefs.getInt("colorBackground", 0);
        freezeDelay = prefs.getInt("freezeDelay", 0);
        sourceRotationOffset = prefs.getInt("sourceRotationOffset", 0);

        aperture = prefs.getFloat("aperture", 0.5f);
        zoom = prefs.getFloat("zoom", 0f);
        focusAreaSize = prefs.getFloat("focusAreaSize", 0.25f);
        soundVolume = prefs.getFloat("soundVolume", 0.1f);
    }

    /**
     * The last link of the start-up chain. Its picture and text describe zoom control when the
     * camera zoom drives the bar, and the do-not-show button stores the choice.
     */
    private void initGesturesDialog() {

        if (showGesturesInitMessage) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_gestures);

            ((DialogImageView) dialog.findViewById(R.id.dialog_gestures_icon)).setImageResource(hasZoom && useZoom ? R.drawable.gestures_zoom_control : R.drawable.gestures_magnification_control);
            ((DialogTextView) dialog.findViewById(R.id.dialog_gestures_message)).setText(hasZoom && useZoom ? R.string.gesture_zoom_control_init_message : R.string.gesture_control_init_message);

            ((DialogButton) dialog.findViewById(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            ((DialogButton) dialog.findViewById(R.id.button_do_not_show)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showGesturesInitMessage = false;
                    dialog.dismiss();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInt) {
                    dialogInt.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();
        }
    }

    /**
     * Shown on switching to colour mode 3 until the user picks do-not-show.
     */
    private void initPatternAmplifierDialog() {

        if (showPatternAmplifierInitMessage && colorMode == 3) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pattern_amplifier);

            ((DialogButton) dialog.findViewById(R.id.button_uninstall)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            ((DialogButton) dialog.findViewById(R.id.button_do_not_show)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPatternAmplifierInitMessage = false;
                    dialog.dismiss();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInt) {
                    dialogInt.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();
        }
    }

    /**
     * Shown on switching to loupe mode 2 until the user picks do-not-show.
     */
    private void initDistortionDialog() {
        if (showDistortionInitDialog && loupeMode == 2) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_distortion);

            ((DialogButton) dialog.findViewById(R.id.button_uninstall)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            ((DialogButton) dialog.findViewById(R.id.button_do_not_show)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDistortionInitDialog = false;
                    dialog.dismiss();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInt) {
                    dialogInt.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();
        }
    }

    /**
     * Called after each surface change. It runs the warning chain once, and only after the
     * extension check, the precision check and the camera opening have all reported.
     */
    private void startDialogsWhenComplete() {

        if (!doneStartDialogsWhenComplete && testOpenGLCameraMessage && testLowPrecisionMessage && testNoCameraMessage) {
            doneStartDialogsWhenComplete = true;

            showOpenGLCameraMessageDialog();
        }
    }

    /**
     * Without external camera texture support it offers to uninstall. Otherwise the chain moves on
     * to the precision check, then the camera check, then the gestures hint, and each step shows
     * at most one dialog.
     */
    private void showOpenGLCameraMessageDialog() {

        if (!hasOpenGLCamera) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_no_opengl_camera);

            ((DialogButton) dialog.findViewById(R.id.button_uninstall)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    uninstall();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInt) {
                    dialogInt.dismiss();
                    uninstall();
                }
            });
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();
        } else {
            showLowPrecisionMessageDialog();
        }
    }

    /**
     * Shown when fragment shaders lack high float precision; otherwise the chain continues.
     */
    private void showLowPrecisionMessageDialog() {

        if (lowPrecision) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_low_precision);

            ((DialogButton) dialog.findViewById(R.id.button_uninstall)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    uninstall();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInt) {
                    dialogInt.dismiss();
                    uninstall();
                }
            });
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();
        } else {
            showNoCameraMessageDialog();
        }
    }

    /**
     * With no usable back camera, both the button and cancelling close the activity; otherwise the
     * gestures hint follows.
     */
    private void showNoCameraMessageDialog() {

        if (noCamera) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_no_camera);

            ((DialogButton) dialog.findViewById(R.id.button_close_the_app)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    MainActivity.super.finish();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInt) {
                    dialogInt.dismiss();
                    MainActivity.super.finish();
                }
            });
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();
        } else {
            initGesturesDialog();
        }
    }

    /**
     * Animates from the shown picture to the one at picturePosition, which the caller has already
     * moved. A delta of 2 slides the new picture in from the right, and -2 from the left.
     */
    private void browse(float delta) {

        animateButtons();

        // The old picture is kept as bitmapAlt so that both can be drawn while sliding.
        bitmapAlt = bitmap;
        bitmap = galleryView.getBitmap(picturePosition);

        if (bitmap != null) {
            final float xScale0 = xScale;

            pictureText.setText(galleryView.getName(picturePosition));

            final ValueAnimator animator = ValueAnimator.ofFloat(delta, 0f);
            animator.setDuration(animationDuration);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    xTrans = (float) animation.getAnimatedValue();
                    // The picture shrinks mid-slide and recovers: at |xTrans| 1 the factor is 1 -
                    // 1/8 = 0.875, and at 0 or 2 it is 1.
                    xScale = yScale = (1f - abs(xTrans) * (2f - abs(xTrans)) / 8f) * xScale0;

                    scene.requestRender();
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {

                    // At the end of the slide, the GL thread makes the pair a single picture
                    // again, frees the old bitmap and allows browsing again.
                    scene.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            flipping = false;

                            xScale = yScale = xScale0;
                            xTrans = yTrans = 0f;

                            Renderer.glUniform4f(renderer.transformH, xScale, yScale, xTrans, yTrans);
                            renderer.changeTexture(renderer.bitmapTx, bitmap);
                            renderer.setScales(bitmap);
                            scene.requestRender();

                            if (bitmapAlt != null) {
                                bitmapAlt.recycle();
                                bitmapAlt = null;
                            }

                            busy = false;
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });

            // Both textures are uploaded on the GL thread before the animator starts on the UI
            // thread, so the first browse frame already has them.
            scene.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.changeTexture(renderer.bitmapTx, bitmap);
                    renderer.changeTexture(renderer.bitmapAltTx, bitmapAlt);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            first = true;
                            flipping = true;

                            animator.start();
                        }
                    });
                }
            });
        } else {
            // A neighbour that cannot be decoded is skipped: the shown picture and its position
            // stay, and browsing is free again.
            bitmap = bitmapAlt;
            bitmapAlt = null;
            picturePosition -= delta > 0 ? 1 : -1;
            busy = false;

            animateButtons();
        }
    }

    /**
     * Freezes after a successful focus and does nothing if already frozen; the capture waits more
     * frames than a manual freeze.
     */
    public void setAutoFocusFreeze() {

        if (freeze) {
            return;
        }

        freeze = !freeze;

        freezeButton.setSelected(freeze);
        freezeButton.setColorFilter(freeze ? activeColorFilter : null);

        if (freeze) {
            state = 1;
            createBitmapFreeze = true;
            frameCounter = 0;
            // Frames counted before capture: 3 here, against 0 in onFreeze.
            frameCounterMax = frameCounterFocus;
        }

        updateMagnificationBar();

        animateButtons();
    }

    /**
     * Toggles the control overlay.
     */
    public void onShow(View v) {
        show = !show;
        animateButtons();
    }

    /**
     * Opens the menu over the GL view. The camera preview pauses while it is open, unless the user
     * chose to keep it on together with tap focus.
     */
    public void onMenu(View v) {
        menuPopup.setHeight(scene.getHeight());
        menuPopup.showAtLocation(scene, Gravity.BOTTOM, 0, 0);

        if (state == 0 && (!keepCameraOnWhenNotShown || !tappingFocusOn) && cameraRunning) {
            camera.stopPreview();
            cameraRunning = false;
        }
    }

    /**
     * Pauses the preview as onMenu does, refreshes the gallery's file list and opens the gallery.
     */
    public void onGallery(View v) {

        if (state == 0 && (!keepCameraOnWhenNotShown || !tappingFocusOn) && cameraRunning) {
            camera.stopPreview();
            cameraRunning = false;
        }

        galleryView.initFiles();

        galleryPopup.setHeight(scene.getHeight());
        galleryPopup.showAtLocation(scene, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Cycles the mode from 0 to 3, updates the icon and the shader, and may show the mode 3 hint.
     */
    public void onColor(View v) {
        colorMode = (colorMode + 1) % colorModes;

        colorButton.setImageResource(colorMode == 0 ? R.drawable.positive : colorMode == 1 ? R.drawable.negative : colorMode == 2 ? R.drawable.grayscale : R.drawable.pattern_amlifier);

        applyColorMode();

        initPatternAmplifierDialog();
    }

    /**
     * Cycles the loupe mode and animates the change. Turning the loupe on shrinks it from a circle
     * covering the screen at magnification 1; turning distortion on raises the distortion from
     * zero; turning the loupe off grows it back to that circle before removing it. radiusLoupe and
     * magLoupe are restored afterwards, so the next loupe appears as before.
     */
    public void onLoupe(View v) {
        loupeMode = (loupeMode + 1) % loupeModes;
        loupeButton.setImageResource(loupeMode == 0 ? R.drawable.loupe : loupeMode == 1 ? R.drawable.loupe_normal : R.drawable.loupe_distortion);

        // Distance in scaled units from the loupe centre to the farthest screen corner; a loupe at
        // the centre of a 1 by 1.78 screen gives about 2.04.
        float centerRadiusLoupe = (float) Math.sqrt((xScreenScale * Math.max(1f - xPosLoupe, xPosLoupe + 1f)) * (xScreenScale * Math.max(1f - xPosLoupe, xPosLoupe + 1f)) + (yScreenScale * Math.max(1f - yPosLoupe, yPosLoupe + 1f)) * (yScreenScale * Math.max(1f - yPosLoupe, yPosLoupe + 1f)));

        final float radiusLoupe0 = loupeMode == 1 ? centerRadiusLoupe : radiusLoupe;
        final float magLoupe0 = loupeMode == 1 ? 1f : magLoupe;

        final float radiusLoupe1 = loupeMode == 1 ? radiusLoupe : centerRadiusLoupe;
        final float magLoupe1 = loupeMode == 1 ? magLoupe : 1f;
        final float distortionLoupe1 = distortionLoupe;

        if (loupeMode == 2) {
            // Distortion starts at zero before the animation raises it to the kept value.
            distortionLoupe = 0f;
            applyDistortionLoupe();
        } else {
            radiusLoupe = radiusLoupe0;
            magLoupe = magLoupe0;
            applyRadiusLoupe();
            applyMagLoupe();
        }

        ValueAnimator magAnimator = ValueAnimator.ofFloat(0f, 1f);
        magAnimator.setDuration(animationDuration);

        if (loupeMode == 0) {
            magAnimator.setInterpolator(new AccelerateInterpolator());
        } else if (loupeMode == 1) {
            magAnimator.setInterpolator(new DecelerateInterpolator());
        } else {
            magAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        magAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float frac = (float) animation.getAnimatedValue();

                if (loupeMode == 2) {
                    distortionLoupe = 0f * (1f - frac) + distortionLoupe1 * frac;

                    applyDistortionLoupe();
                } else {
                    radiusLoupe = radiusLoupe0 * (1f - frac) + radiusLoupe1 * frac;
                    magLoupe = magLoupe0 * (1f - frac) + magLoupe1 * frac;

                    applyRadiusLoupe();
                    applyMagLoupe();
                }
            }
        });
        magAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The mode uniform changes at the start when a loupe appears and at the end when
                // it leaves, so the loupe stays visible throughout the animation.
                if (loupeMode != 0) {
                    applyLoupeMode();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (loupeMode == 0) {
                    applyLoupeMode();

                    radiusLoupe = radiusLoupe0;
                    magLoupe = magLoupe0;
                    applyRadiusLoupe();
                    applyMagLoupe();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        magAnimator.start();

        initDistortionDialog();
    }

    /**
     * Adds 90 degrees to the user rotation and animates the fit from the old angle to the new one.
     */
    public void onRotate(View v) {
        sourceRotationOffset = (sourceRotationOffset + 90) % 360;
        rotateButton.setSelected(sourceRotationOffset != 0);
        rotateButton.setColorFilter(sourceRotationOffset != 0 ? activeColorFilter : null);

        // From 270 the new value is 0, and the animation runs from -90 to 0, so the turn continues
        // in the same direction.
        ValueAnimator animator = ValueAnimator.ofInt(sourceRotationOffset - 90, sourceRotationOffset);

        animator.setDuration(animationDuration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sourceRotationOffset = (int) animation.getAnimatedValue();

                applyScales();
                checkPos();
                applyPos();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Snaps to a multiple of 90 within [0, 360): a value of 135 becomes 90.
                sourceRotationOffset = sourceRotationOffset / 90 * 90 % 360;
                applyScales();
                checkPos();
                applyPos();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled turn snaps and refits but leaves the pan unclamped.
                sourceRotationOffset = sourceRotationOffset / 90 * 90 % 360;
                applyScales();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {}
        });

        animator.start();
    }

    /**
     * Toggles the torch through the flash mode of the open camera.
     */
    public void onLamp(View v) {
        lampLit = !lampLit;

        lampButton.setSelected(lampLit);
        lampButton.setColorFilter(lampLit ? activeColorFilter : null);

        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(lampLit ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);

        camera.setParameters(params);
    }

    /**
     * Reads the drawn screen on the GL thread, then, on the UI thread, writes it as a JPEG into
     * the gallery folder and offers it to a share chooser.
     */
    public void onShare(View v) {

        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmapShare = renderer.readScreen();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Missing storage or a missing folder shows the no-storage message
                        // instead.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                            File dir = galleryView.getDir();

                            if (dir != null) {
                                if (dir.exists()) {
                                    File file = new File(dir, "last_shared_image.jpg");

                                    try {
                                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                                        bitmapShare.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);
                                        fileOutputStream.flush();
                                        fileOutputStream.close();

                                        Intent share = new Intent(Intent.ACTION_SEND);
                                        share.setType("image/jpeg");
                                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                                        startActivity(Intent.createChooser(share, getResources().getString(R.string.share_image)));
                                    } catch (Exception e) {
                                        // Any failure while writing or starting the chooser shows
                                        // a short message.
                                        Toast.makeText(MainActivity.this, R.string.cannot_share, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(MainActivity.this, R.string.share_no_store, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(MainActivity.this, R.string.share_no_store, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, R.string.share_no_store, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves the frozen frame at full JPEG quality under a timestamp name; the save button appears
     * only in state 1. A failed write closes the stream and deletes the partial file.
     */
    public void onSave(View v) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
        String date = dateFormat.format(new Date());

        File dir = galleryView.getDir();

        if (dir != null && dir.exists()) {
            String text = date + " Screen.jpg";

            File file = new File(dir, text);
            FileOutputStream fileOutputStream = null;

            try {
                fileOutputStream = new FileOutputStream(file);
                bitmapFreeze.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

                Toast.makeText(this, "Saved to\n" + text, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                try {
                    if (fileOutputStream != null) fileOutputStream.close();
                } catch (IOException ignored) {
                }
                file.delete();

                Toast.makeText(this, "Image could not be saved", Toast.LENGTH_SHORT).show();
            }

            // Asks the media scanner to index the path so that other apps can list the file.
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
        }
    }

    /**
     * Toggles the delete confirmation: the picture shrinks to two thirds while the confirmation is
     * shown and grows back when it is withdrawn.
     */
    public void onTrash(View v) {
        trash = !trash;

        final ValueAnimator animator = new ValueAnimator();
        animator.setDuration(animationDuration);
        animator.setInterpolator(new DecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                xScale = yScale = (float) animation.getAnimatedValue();
                applyTransform();
            }
        });

        if (trash) {
            trashButton.setColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY);
            trashButton.setImageResource(R.drawable.trash_open);
            trashButton.setSelected(true);

            deletePopup.showAtLocation(scene, Gravity.CENTER, 0, 0);

            // Two thirds is the size onDelete starts its shrink from.
            animator.setFloatValues(1f, 0.667f);
            animator.start();
        } else {
            trashButton.clearColorFilter();
            trashButton.setImageResource(R.drawable.trash);
            trashButton.setSelected(false);

            deletePopup.dismiss();

            animator.setFloatValues(0.667f, 1f);
            animator.start();
        }
    }

    /**
     * After a confirmed delete, the picture shrinks from two thirds to nothing and its file is
     * removed. The next picture then slides in, or the camera returns when none is left.
     */
    public void onDelete(View view) {
        ValueAnimator animator1 = ValueAnimator.ofFloat(0.667f, 0f);
        animator1.setDuration(animationDuration);

        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                xScale = yScale = (float) animation.getAnimatedValue();

                applyTransform();
            }
        });
        animator1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                galleryView.deleteFile(picturePosition);

                // The same index now holds the next picture unless the last one was removed.
                // Deleting position 4 of 5 leaves 4 files and newPosition 3, which slides in from
                // the left; deleting position 1 keeps 1, which slides in from the right.
                final int newPosition = Math.min(picturePosition, galleryView.getNumberOfFiles() - 1);

                if (newPosition >= 0) {
                    yScale = xScale = 0.667f;
                    xTrans = picturePosition == newPosition ? 2f : -2f;

                    final ValueAnimator animator2 = ValueAnimator.ofFloat(xTrans, 0f);

                    picturePosition = newPosition;

                    animator2.setDuration(animationDuration);
                    animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            xTrans = (float) animation.getAnimatedValue();
                            applyTransform();
                        }
                    });

                    // The deleted picture's bitmap is freed before its replacement is loaded.
                    bitmap.recycle();
                    bitmap = galleryView.getBitmap(picturePosition);
                    pictureText.setText(galleryView.getName(picturePosition));

                    // The slide starts only after the GL thread holds the new texture and
                    // transform.
                    scene.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            renderer.changeTexture(renderer.bitmapTx, bitmap);
                            renderer.setScales(bitmap);
                            Renderer.glUniform4f(renderer.transformH, xScale, yScale, xTrans, yTrans);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    animator2.start();
                                }
                            });
                        }
                    });

                    animateButtons();
                } else {
                    // With no pictures left, the transform is reset before leaving for the camera.
                    yScale = xScale = 1f;
                    xTrans = 0f;
                    applyTransform();

                    onBackToCamera(cameraButton);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        animator1.start();
    }

    /**
     * Leaves a picture for the state remembered before the gallery: the live camera with its
     * preview restarted, or the frozen frame. A pending delete confirmation is withdrawn first.
     */
    public void onBackToCamera(View view) {

        if (trash) {
            trash = false;

            yScale = xScale = 1f;
            yTrans = xTrans = 0f;

            applyTransform();

            trashButton.clearColorFilter();
            trashButton.setImageResource(R.drawable.trash);
            trashButton.setSelected(false);

            deletePopup.dismiss();
        }

        state = preGalleryState;

        if (state == 0) {
            sourceMode = 0;
            applySourceMode();

            // The source size is taken back from the camera's preview size.
            Camera.Size size = camera.getParameters().getPreviewSize();

            sourceWidth = size.width;
            sourceHeight = size.height;

            applyScales();

            if (!cameraRunning) {
                camera.startPreview();
                cameraRunning = true;
            }
        } else if (state == 1) {
            // Returns to the earlier frozen frame by uploading bitmapFreeze again.
            freeze = true;
            sourceMode = 1;
            applySourceMode();

            applyBitmapFreeze();

            sourceWidth = bitmapFreeze.getWidth();
            sourceHeight = bitmapFreeze.getHeight();

            applyScales();
        }

        updateMagnificationBar();

        picturePosition = -1;

        animateButtons();
    }

    /**
     * Toggles freeze. Freezing asks the Renderer to capture a frame after freezeDelay; unfreezing
     * returns to the live preview and frees the frozen frame.
     */
    public void onFreeze(View v) {
        freeze = !freeze;

        freezeButton.setSelected(freeze);
        freezeButton.setColorFilter(freeze ? activeColorFilter : null);

        if (freeze) {
            state = 1;

            // The next drawn frame stops camera updates and the one after it is captured;
            // onDrawFrame then switches to the bitmap and may stop the preview.
            scene.postDelayed(new Runnable() {
                @Override
                public void run() {
                    createBitmapFreeze = true;
                    frameCounter = 0;
                    frameCounterMax = 0;
                }
            }, freezeDelay);
        } else {
            // updateFrame has to be true again, or the camera texture would stay still.
            updateFrame = true;
            sourceMode = 0;
            state = 0;
            applySourceMode();

            if (!cameraRunning) {
                camera.startPreview();
                cameraRunning = true;
            }

            if (bitmapFreeze != null) {
                bitmapFreeze.recycle();
                bitmapFreeze = null;
            }
        }

        updateMagnificationBar();

        animateButtons();
    }

    /**
     * One browse runs at a time, and the first picture is the lower bound.
     */
    public void onBrowseLeft(View v) {

        if (busy) {
            return;
        }

        busy = true;

        int oldPosition = picturePosition;
        picturePosition = Math.max(picturePosition - 1, 0);

        if (picturePosition != oldPosition) {
            browse(-2f);
        }
    }

    /**
     * Like onBrowseLeft, with the last file as the upper bound.
     */
    public void onBrowseRight(View v) {

        if (busy) {
            return;
        }

        busy = true;

        int oldPosition = picturePosition;
        picturePosition = Math.min(picturePosition + 1, galleryView.getNumberOfFiles() - 1);
        animateButtons();

        if (picturePosition != oldPosition) {
            browse(2f);
        }
    }

    /**
     * Lets another app pick an image; the result comes back to onActivityResult with code 123.
     */
    public void onGalleryExternal(View v) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 123);
    }

    /**
     * Toggles the gallery's delete mode and the button's look; the gallery popup's dismiss
     * listener turns the mode off again.
     */
    public void onGalleryTrash(View v) {
        ImageButton imageButton = (ImageButton) v;

        boolean selected = !imageButton.isSelected();

        imageButton.setSelected(selected);
        imageButton.setImageResource(selected ? R.drawable.trash_open : R.drawable.trash);
        imageButton.setColorFilter(selected ? activeColorFilter : null);

        galleryView.setTrash(selected);
    }

    public void onGalleryExit(View view) {
        galleryPopup.dismiss();

        // A picture from elsewhere (position -1) is not in the gallery and stays shown.
        if (state == 2 && picturePosition >= 0) {
            int numberOfFiles = galleryView.getNumberOfFiles();

            // Deletions inside the gallery may have shortened the list: position 5 with 3 files
            // left becomes 2.
            picturePosition = Math.min(picturePosition, numberOfFiles - 1);

            if (picturePosition >= 0) {
                bitmap = galleryView.getBitmap(picturePosition);

                freeze = false;
                lampLit = false;

                pictureText.setText(galleryView.getName(picturePosition));

                applyBitmap();

                sourceMode = 1;
                applySourceMode();

                this.sourceWidth = bitmap.getWidth();
                this.sourceHeight = bitmap.getHeight();

                applyScales();

                checkPos();
                applyPos();

                animateButtons();
                updateMagnificationBar();
            } else {
                // With no gallery pictures left, the app returns to the camera or the frozen
                // frame.
                onBackToCamera(cameraButton);
            }
        } else {
            // Leaving without a picture restarts a preview that onGallery stopped.
            if (state == 0 && !cameraRunning) {
                camera.startPreview();
                cameraRunning = true;
            }
        }
    }

    /**
     * Switches the menu to the info tab, hiding whichever of the misc or settings views is
     * showing; it does nothing if info is already shown.
     */
    public void onMenuInfo(View v) {

        View menuInfoView = menuPopup.getContentView().findViewById(R.id.menu_info_view);
        View menuMiscView = menuPopup.getContentView().findViewById(R.id.menu_misc_view);
        View menuSettingsView = menuPopup.getContentView().findViewById(R.id.menu_settings_view);

        ImageButton menuInfoButton = (ImageButton) menuPopup.getContentView().findViewById(R.id.menu_info_button);
        ImageButton menuMiscButton = (ImageButton) menuPopup.getContentView().findViewById(R.id.menu_misc_button);
        ImageButton menuSettingsButton = (ImageButton) menuPopup.getContentView().findViewById(R.id.menu_settings_button);

        if (menuInfoView.getVisibility() == View.INVISIBLE) {
            if (menuMiscView.getVisibility() == View.VISIBLE) {
                menuMiscView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.settings_scale_out_right));
                menuMiscView.setVisibility(View.INVISIBLE);
            } else {
                menuSettingsView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.settings_scale_out_right));
                menuSettingsView.setVisibility(View.INVISIBLE);
            }

            menuInfoView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.info_scale_in_left));
            menuInfoView.setVisibility(View.VISIBLE);

            menuInfoButton.setEnabled(false);
            menuMiscButton.setEnabled(true);
            menuSettingsButton.setEnabled(true);

            menuInfoButton.clearColorFilter();
            menuMiscButton.setColorFilter(0xff000000);
            menuSettingsButton.setColorFilter(0xff000000);

            menuMiscButton.setBackgroundResource(android.R.drawable.btn_default);
            menuSettingsButton.setBackgroundResource(android.R.drawable.btn_default);
            menuInfoButton.setBackground(null);
        }
    }

    /**
     * Switches to the misc tab, sliding in from the side of the tab being hidden.
     */
    public void onMenuMisc(View v) {
        View menuInfoView = menuPopup.getContentView().findViewById(R.id.menu_info_view);
        View menuMiscView = menuPopup.getContentView().findViewById(R.id.menu_misc_view);
        View menuSettingsView = menuPopup.getContentView().findViewById(R.id.menu_settings_view);

        ImageButton menuInfoButton = (ImageButton) menuPopup.getContentView().findViewById(R.id.menu_info_button);
        ImageButton menuMiscButton = (ImageButton) menuPopup.getContentView().findViewById(R.id.menu_misc_button);
        ImageButton menuSettingsButton = (ImageButton) menuPopup.getContentView().findViewById(R.id.menu_settings_button);

        if (menuMiscView.getVisibility() == View.INVISIBLE) {
            if (menuInfoView.getVisibility() == View.VISIBLE) {
                menuInfoView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.info_scale_out_left));
                menuMiscView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.settings_scale_in_right));
                menuInfoView.setVisibility(View.INVISIBLE);
            } else {
                menuSettingsView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.settings_scale_out_right));
                menuMiscView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.info_scale_in_left));
                menuSettingsView.setVisibility(View.INVISIBLE);
            }

            menuMiscView.setVisibility(View.VISIBLE);

            menuInfoButton.setEnabled(true);
            menuMiscButton.setEnabled(false);
            menuSettingsButton.setEnabled(true);

            menuInfoButton.setColorFilter(0xff000000);
            menuMiscButton.clearColorFilter();
            menuSettingsButton.setColorFilter(0xff000000);

            menuInfoButton.setBackgroundResource(android.R.drawable.btn_default);
            menuSettingsButton.setBackgroundResource(android.R.drawable.btn_default);
            menuMiscButton.setBackground(null);
        }
    }

    /**
     * Switches to the settings tab, hiding whichever of the info or misc views is showing.
     */
    public void onMenuSettings(View v) {
        View menuInfoView = menuPopup.getContentView().findViewById(R.id.menu_info_view);
        View menuMiscView = menuPopup.getContentView().findViewById(R.id.menu_misc_view);
        View menuSettingsView = menuPopup.getContentView().findViewById(R.id.menu_settings_view);

        ImageButton menuInfoButton = (ImageButton) menuPopup.getContentView().findViewById(R.id.menu_info_button);
        ImageButton menuMiscButton = (ImageButton) menuPopup.getContentView().findViewById(R.id.menu_misc_button);
        ImageButton menuSettingsButton = (ImageButton) menuPopup.getContentView().findViewById(R.id.menu_settings_button);

        if (menuSettingsView.getVisibility() == View.INVISIBLE) {
            if (menuInfoView.getVisibility() == View.VISIBLE) {
                menuInfoView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.info_scale_out_left));
                menuInfoView.setVisibility(View.INVISIBLE);
            } else {
                menuMiscView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.info_scale_out_left));
                menuMiscView.setVisibility(View.INVISIBLE);
            }

            menuSettingsView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.settings_scale_in_right));
            menuSettingsView.setVisibility(View.VISIBLE);

            menuInfoButton.setEnabled(true);
            menuMiscButton.setEnabled(true);
            menuSettingsButton.setEnabled(false);

            menuInfoButton.setColorFilter(0xff000000);
            menuMiscButton.setColorFilter(0xff000000);
            menuSettingsButton.clearColorFilter();

            menuInfoButton.setBackgroundResource(android.R.drawable.btn_default);
            menuMiscButton.setBackgroundResource(android.R.drawable.btn_default);
            menuSettingsButton.setBackground(null);
        }
    }

    public void onMenuExit(View v) {
        menuPopup.dismiss();
    }

    /**
     * Continuous and tap focus exclude each other. The focus mode is applied at once, any custom
     * focus area is cleared, and the dependent options follow tappingFocusOn.
     */
    public void onFocusContinuously(View v) {
        SettingsRadioButton radioButton = (SettingsRadioButton) v;
        continuousFocusOn = radioButton.isChecked();

        tappingFocusOn = !radioButton.isChecked();

        Camera.Parameters params = camera.getParameters();
        params.setFocusMode(tappingFocusOn ? tappingFocusMode : continuousFocusMode);

        // Focus areas are cleared only on cameras that support them.
        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(null);
        }

        camera.setParameters(params);

        menuPopup.getContentView().findViewById(R.id.freeze_when_in_focus).setEnabled(tappingFocusOn);
        menuPopup.getContentView().findViewById(R.id.sound_effects).setEnabled(tappingFocusOn);
        menuPopup.getContentView().findViewById(R.id.sound_volume_text).setEnabled(tappingFocusOn && soundEffectsOn);
        menuPopup.getContentView().findViewById(R.id.sound_volume_bar).setEnabled(tappingFocusOn && soundEffectsOn);

        menuPopup.getContentView().findViewById(R.id.custom_focus_area).setEnabled(tappingFocusOn);
        menuPopup.getContentView().findViewById(R.id.custom_focus_area_text).setEnabled(tappingFocusOn && customFocusAreaOn);
        menuPopup.getContentView().findViewById(R.id.custom_focus_area_bar).setEnabled(tappingFocusOn && customFocusAreaOn);

        menuPopup.getContentView().findViewById(R.id.keep_camera_on_when_not_shown).setEnabled(tappingFocusOn);
    }

    /**
     * The same as onFocusContinuously, seen from the tapping radio button.
     */
    public void onFocusTapping(View v) {
        SettingsRadioButton radioButton = (SettingsRadioButton) v;

        continuousFocusOn = !radioButton.isChecked();

        tappingFocusOn = radioButton.isChecked();

        Camera.Parameters params = camera.getParameters();
        params.setFocusMode(tappingFocusOn ? tappingFocusMode : continuousFocusMode);

        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(null);
        }

        camera.setParameters(params);

        menuPopup.getContentView().findViewById(R.id.freeze_when_in_focus).setEnabled(tappingFocusOn);
        menuPopup.getContentView().findViewById(R.id.sound_effects).setEnabled(tappingFocusOn);
        menuPopup.getContentView().findViewById(R.id.sound_volume_text).setEnabled(tappingFocusOn && soundEffectsOn);
        menuPopup.getContentView().findViewById(R.id.sound_volume_bar).setEnabled(tappingFocusOn && soundEffectsOn);
        menuPopup.getContentView().findViewById(R.id.custom_focus_area).setEnabled(tappingFocusOn);
        menuPopup.getContentView().findViewById(R.id.custom_focus_area_text).setEnabled(tappingFocusOn && customFocusAreaOn);
        menuPopup.getContentView().findViewById(R.id.custom_focus_area_bar).setEnabled(tappingFocusOn && customFocusAreaOn);

        menuPopup.getContentView().findViewById(R.id.keep_camera_on_when_not_shown).setEnabled(tappingFocusOn);
    }

    /**
     * The flag is read in setFocusCallback after a successful focus.
     */
    public void onFreezeWhenInFocus(View v) {
        SettingsCheckBox checkBox = (SettingsCheckBox) v;

        freezeWhenInFocusOn = checkBox.isChecked();
    }

    /**
     * The volume controls are usable only with both tap focus and sound effects on.
     */
    public void onSoundEffects(View v) {
        SettingsCheckBox checkBox = (SettingsCheckBox) v;

        soundEffectsOn = checkBox.isChecked();

        menuPopup.getContentView().findViewById(R.id.sound_volume_text).setEnabled(tappingFocusOn && soundEffectsOn);
        menuPopup.getContentView().findViewById(R.id.sound_volume_bar).setEnabled(tappingFocusOn && soundEffectsOn);
    }

    /**
     * Toggling the custom area clears any area already set on the camera.
     */
    public void onCustomFocusArea(View v) {
        SettingsCheckBox checkBox = (SettingsCheckBox) v;

        customFocusAreaOn = checkBox.isChecked();

        SettingsTextView customFocusAreaText = (SettingsTextView) menuPopup.getContentView().findViewById(R.id.custom_focus_area_text);
        SettingsSeekBar customFocusAreaBar = (SettingsSeekBar) menuPopup.getContentView().findViewById(R.id.custom_focus_area_bar);

        customFocusAreaText.setEnabled(customFocusAreaOn);
        customFocusAreaBar.setEnabled(customFocusAreaOn);

        Camera.Parameters params = camera.getParameters();

        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(null);
            camera.setParameters(params);
        }
    }

    /**
     * The background choice is sent to the shader.
     */
    public void onGrayBackground(View v) {
        colorBackground = 0;
        applyColorBackground();
    }

    public void onOriginalBackground(View v) {
        colorBackground = 1;
        applyColorBackground();
    }

    /**
     * Shows or removes the rotate button together with its spacer.
     */
    public void onShowRotateButton(View v) {
        SettingsCheckBox checkBox = (SettingsCheckBox) v;

        if (checkBox.isChecked()) {
            findViewById(R.id.rotate_space).setVisibility(View.VISIBLE);
            rotateButton.setVisibility(View.VISIBLE);

            showRotateButton = true;
        } else {
            findViewById(R.id.rotate_space).setVisibility(View.GONE);
            rotateButton.setVisibility(View.GONE);

            showRotateButton = false;
        }
    }

    /**
     * Switches between full brightness and the brightness found at start-up.
     */
    public void onBrighScreen(View v) {
        SettingsCheckBox checkBox = (SettingsCheckBox) v;

        brightScreen = checkBox.isChecked();

        Window mainWindow = getWindow();
        WindowManager.LayoutParams params = mainWindow.getAttributes();
        params.screenBrightness = brightScreen ? 1f : screenBrightness;
        mainWindow.setAttributes(params);
    }

    /**
     * Changing who handles magnification resets the camera zoom to none.
     */
    public void onUseDeviceZoom(View v) {
        SettingsCheckBox checkBox = (SettingsCheckBox) v;

        useZoom = checkBox.isChecked();

        zoom = 0;
        Camera.Parameters params = camera.getParameters();
        params.setZoom(0);

        camera.setParameters(params);

        updateMagnificationBar();
    }

    /**
     * Turning the option off while not in camera state stops a preview that was left running.
     */
    public void onKeepCameraOnWhenNotShown(View v) {
        SettingsCheckBox checkBox = (SettingsCheckBox) v;

        keepCameraOnWhenNotShown = checkBox.isChecked();

        if (state != 0 && !keepCameraOnWhenNotShown && cameraRunning) {
            camera.stopPreview();
            cameraRunning = false;
        }
    }

    /**
     * Hides the on-screen show button and its spacer when the menu key is used instead.
     */
    public void onUseDeviceMenuKey(View v) {
        SettingsCheckBox checkBox = (SettingsCheckBox) v;

        useMenuKey = checkBox.isChecked();

        showButton.setVisibility(useMenuKey ? View.GONE : (show ? View.VISIBLE : View.INVISIBLE));
        findViewById(R.id.show_space).setVisibility(useMenuKey ? View.GONE : (show ? View.VISIBLE : View.INVISIBLE));
    }

    /**
     * Stores the choice, updates the banner and closes the menu.
     */
    public void onShowAds(View v) {
        SettingsCheckBox showAdsBox = (SettingsCheckBox) menuPopup.getContentView().findViewById(R.id.show_ads);

        showAdsBoxChecked = showAdsBox.isChecked();

        applySkipAds();

        menuPopup.dismiss();
    }

    /**
     * Opens a store search for the publisher name in company, and falls back to a web search when
     * no app handles market links.
     */
    public void onMoreApps(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + company)));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=" + company)));
        }

    }

    /**
     * Offers a text with this package's store page to a share chooser.
     */
    public void onShareApp(View v) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_title));
            share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());

            startActivity(Intent.createChooser(share, getResources().getString(R.string.share_app_title)));
        } catch (Exception e) {}
    }

    /**
     * Starts an email draft to the contact address only when an app can handle it.
     */
    public void onSendEmail(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.send_email_title));

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Exception e) {}
    }

    /**
     * Draws the current source with one shader program. It looks up uniform handles when the
     * surface is created, pushes the uniform values when the surface changes, and in onDrawFrame
     * draws the camera or bitmap source, the two-picture browse, the colour fit and the frame
     * capture. It runs on the GL thread, and the activity reaches it through queued runnables.
     */
    private class Renderer extends EGLES20 implements GLSurfaceView.Renderer {

        /**
         * Texture objects and uniform handles from onSurfaceCreated; handles are valid only for
         * the program created there.
         */
        CameraTexture cameraTx;
        int cameraH;
        Texture bitmapTx, bitmapAltTx;
        int bitmapH;

        int program;

        int cameraMatrixH;

        int transformH;
        int sourceModeH;
        int screenScaleH;
        int sourceScaleH;

        int posH, magH;
        int loupeModeH, posLoupeH, magLoupeH, radiusLoupeH, distortionLoupeH;
        int colorModeH, colorBackgroundH;
        int collectH;
        int showFocusH;

        int posFocusH, sizeFocusH;

        int colorMatrixH;

        /**
         * cameraMatrix receives the SurfaceTexture transform with each camera frame. colorMatrix
         * and colorMatrixAlt hold the fitted colour matrices of the shown and the outgoing picture
         * and start as identity. data holds one 32x32 RGBA readback, 32 * 32 * 4 = 4096 bytes.
         */
        float[] cameraMatrix = new float[16];
        float[] colorMatrix = new float[]{1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
        float[] colorMatrixAlt = new float[]{1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
        byte[] data = new byte[4096];
        /**
         * Frame buffer for the 32x32 fitting pass, created on first use; it is reset to 0 with
         * each new surface so it is created again in the new context.
         */
        int collectFrameBuffer = 0;

        /**
         * Checks device support, builds the textures and the program, and looks up each uniform by
         * name; this runs with each new EGL context.
         */
        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            String extensions = glGetString(GL_EXTENSIONS);
            // External OES textures are needed to sample the camera preview.
            hasOpenGLCamera = extensions.contains("GL_OES_EGL_image_external");
            testOpenGLCameraMessage = true;

            // range goes to [0] and [1], precision to [2]
            int[] rangePrecision = new int[3];

            glGetShaderPrecisionFormat(GL_FRAGMENT_SHADER, GL_HIGH_FLOAT, rangePrecision, 0, rangePrecision, 2);

            // A range and precision of zero for high float in fragment shaders means the device
            // has no such precision.
            lowPrecision = rangePrecision[0] == 0 && rangePrecision[1] == 0 && rangePrecision[2] == 0;
            testLowPrecisionMessage = true;

            setMain(MainActivity.this);

            collectFrameBuffer = 0;

            // White is the colour that each glClear below fills with.
            glClearColor(1f, 1f, 1f, 1f);
            setAttributeRectangleVBO();

            // Each new camera frame requests a render; onDrawFrame latches the frame only in
            // camera mode.
            cameraTx = createCameraTexture(camera, new SurfaceTexture.OnFrameAvailableListener() {

                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    scene.requestRender();
                }
            });

            // The bitmap texture starts with the image for the current state: none for the camera,
            // otherwise the frozen frame or the picture.
            bitmapTx = createTexture(state == 0 ? null : state == 1 ? bitmapFreeze : bitmap);
            bitmapAltTx = createTexture();

            program = createProgram(R.raw.screen_vs, R.raw.source_ps);

            cameraH = glGetUniformLocation(program, "cameraTx");
            bitmapH = glGetUniformLocation(program, "bitmapTx");

            cameraMatrixH = glGetUniformLocation(program, "cM");

            transformH = glGetUniformLocation(program, "transform");
            sourceModeH = glGetUniformLocation(program, "sourceMode");
            screenScaleH = glGetUniformLocation(program, "screenScale");
            sourceScaleH = glGetUniformLocation(program, "sourceScale");

            posH = glGetUniformLocation(program, "pos");
            magH = glGetUniformLocation(program, "mag");

            loupeModeH = glGetUniformLocation(program, "loupeMode");
            posLoupeH = glGetUniformLocation(program, "posLoupe");
            magLoupeH = glGetUniformLocation(program, "magLoupe");
            radiusLoupeH = glGetUniformLocation(program, "radiusLoupe");
            distortionLoupeH = glGetUniformLocation(program, "distortionLoupe");

            colorModeH = glGetUniformLocation(program, "colorMode");
            colorBackgroundH = glGetUniformLocation(program, "colorBackground");

            colorMatrixH = glGetUniformLocation(program, "colorMatrix");
            collectH = glGetUniformLocation(program, "collect");

            showFocusH = glGetUniformLocation(program, "showFocus");
            posFocusH = glGetUniformLocation(program, "posFocus");
            sizeFocusH = glGetUniformLocation(program, "sizeFocus");

            glUseProgram(program);
        }

        /**
         * Records the view size, recomputes the fit and the clamps, and pushes the uniform values
         * from the activity's fields so the context matches the current state; it then lets the
         * start-up dialogs run on the UI thread.
         */
        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            screenWidth = width;
            screenHeight = height;

            glViewport(0, 0, width, height);

            setScales();
            checkPos();
            checkPosLoupe();

            uniformTexture(bitmapH, bitmapTx);
            uniformCameraTexture(cameraH, cameraTx);

            glUniform4f(transformH, xScale, yScale, xTrans, yTrans);
            glUniform1i(sourceModeH, sourceMode);

            glUniform2f(posH, xPos, yPos);
            glUniform1f(magH, mag);

            glUniform1i(loupeModeH, loupeMode);
            glUniform2f(posLoupeH, xPosLoupe, yPosLoupe);
            glUniform1f(magLoupeH, magLoupe);
            glUniform1f(radiusLoupeH, radiusLoupe);
            glUniform1f(distortionLoupeH, distortionLoupe);

            glUniform1i(colorModeH, colorMode);
            glUniform1i(colorBackgroundH, colorBackground);

            glUniformMatrix3fv(colorMatrixH, 1, false, colorMatrix, 0);

            glUniform1i(collectH, collect);
            glUniform1i(showFocusH, showFocus);
            glUniform2f(posFocusH, xPosFocus, yPosFocus);
            glUniform2f(sizeFocusH, xSizeFocus, ySizeFocus);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startDialogsWhenComplete();
                }
            });
        }

        /**
         * Draws one frame: during a browse the two pictures side by side, otherwise the single
         * source, followed by the frame counting and capture behind a freeze.
         */
        @Override
        public void onDrawFrame(GL10 unused) {
            glClear(GL_COLOR_BUFFER_BIT);

            if (flipping) {
                // In colour mode 3, both pictures get their colour matrices fitted once at the
                // start of a browse, at full size and with no shift.
                if (colorMode == 3 && first) {
                    first = false;

                    glUniform4f(transformH, 1f, 1f, 0f, 0f);

                    uniformTexture(bitmapH, bitmapTx);
                    setScales(bitmap);
                    collect(colorMatrix);

                    uniformTexture(bitmapH, bitmapAltTx);
                    setScales(bitmapAlt);
                    collect(colorMatrixAlt);
                }

                // The outgoing picture is drawn two screen widths from the incoming one, on the
                // side it is leaving towards; at xTrans 0 it is off screen and skipped.
                if (xTrans != 0f) {
                    uniformTexture(bitmapH, bitmapAltTx);
                    setScales(bitmapAlt);

                    glUniformMatrix3fv(colorMatrixH, 1, false, colorMatrixAlt, 0);

                    glUniform4f(transformH, xScale, yScale, xTrans - Math.signum(xTrans) * 2f, yTrans);

                    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
                }

                // At |xTrans| 2 the incoming picture is still fully off screen and is skipped.
                if (Math.abs(xTrans) != 2f) {
                    uniformTexture(bitmapH, bitmapTx);
                    setScales(bitmap);

                    glUniformMatrix3fv(colorMatrixH, 1, false, colorMatrix, 0);

                    glUniform4f(transformH, xScale, yScale, xTrans, yTrans);

                    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
                }
            } else {

                // New camera frames are latched only in camera mode and while no frame is being
                // held for capture.
                if (sourceMode == 0 && updateFrame) {
                    cameraTx.surfaceTexture.updateTexImage();
                    cameraTx.surfaceTexture.getTransformMatrix(cameraMatrix);

                    glUniformMatrix4fv(cameraMatrixH, 1, false, cameraMatrix, 0);
                }

                // In mode 3 the colour matrix is refitted every frame, so the live image adapts.
                collect(colorMatrix);

                glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

                // With a capture pending, frames are counted until updates stop; the frame after
                // that reads the held source into bitmapFreeze and switches to bitmap mode. With
                // frameCounterMax 0, frame 1 stops updates and frame 2 captures; with 3, frame 4
                // stops them and frame 5 captures.
                if (createBitmapFreeze && updateFrame) {
                    frameCounter++;

                    if (frameCounter > frameCounterMax) {
                        updateFrame = false;
                    }
                } else {
                    if (createBitmapFreeze) {
                        createBitmapFreeze = false;

                        bitmapFreeze = readSource();
                        changeTexture(bitmapTx, bitmapFreeze);

                        glUniform1i(sourceModeH, sourceMode = 1);

                        // The preview keeps running only if it is kept on together with tap focus.
                        // The stop is posted to the UI thread, where the other preview starts and
                        // stops happen.
                        if ((!keepCameraOnWhenNotShown || !tappingFocusOn) && cameraRunning) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    camera.stopPreview();
                                    cameraRunning = false;
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * Fits the rotated source into the screen and stores the source scale matrix and pan
         * limits. For a 1080x1920 screen and a 1920x1080 source turned 90 degrees: the screen
         * aspect is 0.5625, the screen scales are 1 and about 1.78, and a cos near 0 and sin of 1
         * make the source aspect 1080/1920 = 0.5625. Both source scales then equal 1 over the
         * screen scale, and both pan limits are 1.
         */
        public void setScales() {
            float screenAspect = (float) screenWidth / screenHeight;
            xScreenScale = max(1f, screenAspect);
            yScreenScale = max(1f, 1f / screenAspect);

            glUniform2f(screenScaleH, xScreenScale, yScreenScale);

            // Sensor rotation plus the user offset; onRotate's animation also passes intermediate
            // and negative angles here.
            double angle = (sourceRotation + sourceRotationOffset) % 360;//int to double conversion.
            double radians = angle * PI / 180.0d;

            float cosTheta = (float) cos(radians);
            float sinTheta = (float) sin(radians);

            // Width over height of the rotated source: 0 and 180 degrees keep width / height,
            // while 90 and 270 swap them.
            float sourceAspect = (cosTheta * cosTheta * sourceWidth + sinTheta * sinTheta * sourceHeight) / (sinTheta * sinTheta * sourceWidth + cosTheta * cosTheta * sourceHeight);
            // The source fills the screen along the axis where it is relatively narrower and
            // reaches past it along the other.
            float xSourceScale = min(1f, screenAspect / sourceAspect) / xScreenScale;
            float ySourceScale = min(1f, sourceAspect / screenAspect) / yScreenScale;

            xxSourceScale = cosTheta * xSourceScale;
            xySourceScale = -sinTheta * ySourceScale;
            yxSourceScale = sinTheta * xSourceScale;
            yySourceScale = cosTheta * ySourceScale;

            // Column-major order for the shader's 2x2 matrix.
            float[] m = new float[]{xxSourceScale, yxSourceScale, xySourceScale, yySourceScale};
            glUniformMatrix2fv(sourceScaleH, 1, false, m, 0);

            // How far the source reaches along each axis in screen units, at least 1.
            xScreenMaxSource = max(1f, sourceAspect / screenAspect);
            yScreenMaxSource = max(1f, screenAspect / sourceAspect);
        }

        /**
         * Takes a bitmap's size as the source size before fitting.
         */
        public void setScales(Bitmap bitmap_) {
            sourceWidth = bitmap_.getWidth();
            sourceHeight = bitmap_.getHeight();

            setScales();
        }

        // fits a color matrix from the 32x32 collect pass by least squares over pixel position
        private void collect(float[] m) {

            // Only colour mode 3 fits; otherwise the current matrix is kept.
            if (colorMode != 3) {
                return;
            }

            if (collectFrameBuffer == 0) {
                collectFrameBuffer = createFrameBuffer(32, 32);
            }

            // Draws the source in collect mode 1 into the 32x32 buffer at identity transform and
            // reads it back.
            setFrameBuffer(collectFrameBuffer);

            glUniform1i(collectH, 1);
            glUniform4f(transformH, 1f, 1f, 0f, 0f);
            glViewport(0, 0, 32, 32);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

            glReadPixels(0, 0, 32, 32, GL_RGBA, GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));

            float c00 = 0f, c20 = 0f, c02 = 0f, c11 = 0f, c10 = 0f, c01 = 0f, y0 = 0f, xy0 = 0f, x2y0 = 0f, y1 = 0f, xy1 = 0f, x2y1 = 0f, y2 = 0f, xy2 = 0f, x2y2 = 0f;

            // The loop index packs the channel (2 bits), column (5 bits) and row (5 bits): j = 133
            // is row 1, column 1, channel 1. cx and cy put pixel centres at ±31/32 of the unit
            // square, so column 0 gives about -0.97.
            for (int j = 0; j < 32 * 32 * 4; j++) {
                int channel = j & 3;
                int column = (j & 127) >> 2;
                int row = (j & 4095) >> 7;

                float cx = (column - 31f / 2f) / 16f;
                float cy = (row - 31f / 2f) / 16f;

                // Bytes are read as unsigned, so -1 becomes 255 and then 1.0. With a loupe on,
                // pixels outside the inscribed circle count as zero.
                float intensity = cx * cx + cy * cy > 1f && loupeMode > 0 ? 0f : data[j] < 0 ? (data[j] + 256) / 255f : data[j] / 255f;

                // Channels 0 to 2 add intensity, intensity × cx and intensity × cy to their sums.
                // Channel 3 serves as the weight and builds the moment sums over 1, cx and cy.
                if (channel == 0) {
                    y0 += intensity;
                    xy0 += intensity * cx;
                    x2y0 += intensity * cy;
                } else if (channel == 1) {
                    y1 += intensity;
                    xy1 += intensity * cx;
                    x2y1 += intensity * cy;
                } else if (channel == 2) {
                    y2 += intensity;
                    xy2 += intensity * cx;
                    x2y2 += intensity * cy;
                } else {
                    c00 += intensity;
                    float xIntensity = intensity * cx;
                    c10 += xIntensity;
                    c20 += cx * xIntensity;
                    float yIntensity = intensity * cy;
                    c01 += yIntensity;
                    c02 += yIntensity * cy;
                    c11 += xIntensity * cy;
                }
            }

            // Solves the 3x3 normal equations with the moment matrix [[c00, c10, c01], [c10, c20,
            // c11], [c01, c11, c02]]: factor is its determinant, and the inv values are the
            // entries of its symmetric inverse.
            float c00c20 = c00 * c20, c00c11 = c00 * c11, c10sq = c10 * c10, c01sq = c01 * c01;

            float factor = c00c20 * c02 - c00c11 * c11 + 2f * c10 * c01 * c11 - c10sq * c02 - c01sq * c20;
            float inv11 = (c20 * c02 - c11 * c11) / factor;
            float inv12 = (c01 * c11 - c10 * c02) / factor;
            float inv13 = (c11 * c10 - c20 * c01) / factor;
            float inv22 = (c00 * c02 - c01sq) / factor;
            float inv23 = (c10 * c01 - c00c11) / factor;
            float inv33 = (c00c20 - c10sq) / factor;

            // The passed array receives the fitted constant terms for channels 0 to 2 in entries 0
            // to 2, the cx coefficients in 3 to 5 and the cy coefficients in 6 to 8.
            m[0] = inv11 * y0 + inv12 * xy0 + inv13 * x2y0;
            m[1] = inv11 * y1 + inv12 * xy1 + inv13 * x2y1;
            m[2] = inv11 * y2 + inv12 * xy2 + inv13 * x2y2;
            m[3] = inv12 * y0 + inv22 * xy0 + inv23 * x2y0;
            m[4] = inv12 * y1 + inv22 * xy1 + inv23 * x2y1;
            m[5] = inv12 * y2 + inv22 * xy2 + inv23 * x2y2;
            m[6] = y0 * inv13 + xy0 * inv23 + x2y0 * inv33;
            m[7] = y1 * inv13 + xy1 * inv23 + x2y1 * inv33;
            m[8] = inv13 * y2 + inv23 * xy2 + inv33 * x2y2;

            // Returns to the screen buffer, transform, viewport and normal mode, and sends the
            // fitted matrix.
            setFrameBuffer(0);

            glUniform4f(transformH, xScale, yScale, xTrans, yTrans);
            glViewport(0, 0, screenWidth, screenHeight);
            glUniformMatrix3fv(colorMatrixH, 1, false, m, 0);
            glUniform1i(collectH, 0);
        }

        /**
         * Draws the screen once more in collect mode 3 and reads it into a screen-sized bitmap,
         * then redraws normally. glReadPixels fills the array from the bottom row up, and this
         * draw uses a y scale of -1.
         */
        public Bitmap readScreen() {
            int[] data = new int[screenWidth * screenHeight];
            IntBuffer buffer = IntBuffer.wrap(data);

            glUniform1i(collectH, 3);
            glUniform4f(transformH, 1, -1, 0, 0);

            glClear(GL_COLOR_BUFFER_BIT);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            glReadPixels(0, 0, screenWidth, screenHeight, GL_RGBA, GL_UNSIGNED_BYTE, buffer);

            glUniform1i(collectH, 0);

            glUniform4f(transformH, xScale, yScale, xTrans, yTrans);

            glClear(GL_COLOR_BUFFER_BIT);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

            return Bitmap.createBitmap(data, screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        }

        /**
         * Draws the source at its own pixel size into a temporary frame buffer in collect mode 2,
         * reads it back, deletes the buffer and restores the screen state.
         */
        public Bitmap readSource() {
            int[] data = new int[sourceWidth * sourceHeight];
            IntBuffer buffer = IntBuffer.wrap(data);
            int frameBuffer = createFrameBuffer(sourceWidth, sourceHeight);

            setFrameBuffer(frameBuffer);

            glUniform1i(collectH, 2);

            // Bitmap sources are drawn with both scales negated, the camera with only y negated.
            if (sourceMode == 1) {
                glUniform4f(transformH, -1f, -1f, 0f, 0f);
            } else {
                glUniform4f(transformH, 1f, -1f, 0f, 0f);
            }

            glViewport(0, 0, sourceWidth, sourceHeight);
            glClear(GL_COLOR_BUFFER_BIT);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            glReadPixels(0, 0, sourceWidth, sourceHeight, GL_RGBA, GL_UNSIGNED_BYTE, buffer);

            glClear(GL_COLOR_BUFFER_BIT);
            glUniform1i(collectH, 0);
            glUniform4f(transformH, xScale, yScale, xTrans, yTrans);
            setFrameBuffer(0);

            if (frameBuffer != 0) {
                deleteFrameBuffer(frameBuffer);
            }

            glViewport(0, 0, screenWidth, screenHeight);

            return Bitmap.createBitmap(data, sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The gallery view inside galleryPopup, found in createButtons.
     */
    GalleryView galleryView;

    /**
     * Each apply method queues its uniform write on the GL thread, where the context is current,
     * and requests a render; the writes reach the GL thread in the order the calls were made.
     */
    public void applySourceMode() {
        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                Renderer.glUniform1i(renderer.sourceModeH, sourceMode);
                scene.requestRender();
            }
        });
    }

    public void applyPos() {
        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                Renderer.glUniform2f(renderer.posH, xPos, yPos);
                scene.requestRender();
            }
        });
    }

    public void applyLoupeMode() {
        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                Renderer.glUniform1i(renderer.loupeModeH, loupeMode);
                scene.requestRender();
            }
        });
    }

    public void applyPosLoupe() {
        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                Renderer.glUniform2f(renderer.posLoupeH, xPosLoupe, yPosLoupe);
                scene.requestRender();
            }
        });
    }

    /**
     * Also moves the loupe marker on the magnification bar.
     */
    public void applyMagLoupe() {
        updateMagnificationBar();

        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                Renderer.glUniform1f(renderer.magLoupeH, magLoupe);
                scene.requestRender();
            }
        });
    }

    public void applyRadiusLoupe() {
        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                Renderer.glUniform1f(renderer.radiusLoupeH, radiusLoupe);
                scene.requestRender();
            }
        });
    }

    public void applyDistortionLoupe() {
        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                Renderer.glUniform1f(renderer.distortionLoupeH, distortionLoupe);
                scene.requestRender();
            }
        });
    }

    public void applyColorMode() {
        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                Renderer.glUniform1i(renderer.colorModeH, colorMode);
                scene.requestRender();
            }
        });
    }

    public void applyColorBackground() {
        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                Renderer.glUniform1i(renderer.colorBackgroundH, colorBackground);
                scene.requestRender();
            }
        });
    }

    public void applyTransform() {
        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                Renderer.glUniform4f(renderer.transformH, xScale, yScale, xTrans, yTrans);
                scene.requestRender();
            }
        });
    }

    /**
     * Recomputes the fit on the GL thread from the current source size and rotation.
     */
    public void applyScales() {
        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setScales();
                scene.requestRender();
            }
        });
    }

    /**
     * Sends magnification and pan together and updates the bar.
     */
    public void applyMagPos() {
        updateMagnificationBar();

        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                Renderer.glUniform1f(renderer.magH, mag);
                Renderer.glUniform2f(renderer.posH, xPos, yPos);

                scene.requestRender();
            }
        });
    }

    /**
     * A rim pinch changes the radius and both positions together.
     */
    public void applyRadiusLoupePos() {
        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                Renderer.glUniform1f(renderer.radiusLoupeH, radiusLoupe);
                Renderer.glUniform2f(renderer.posH, xPos, yPos);
                Renderer.glUniform2f(renderer.posLoupeH, xPosLoupe, yPosLoupe);

                scene.requestRender();
            }
        });
    }

    /**
     * Uploads bitmap and takes its size as the source size.
     */
    public void applyBitmap() {
        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.changeTexture(renderer.bitmapTx, bitmap);
                renderer.setScales(bitmap);
                scene.requestRender();
            }
        });
    }

    /**
     * Uploads the frozen frame; the caller sets the source size.
     */
    public void applyBitmapFreeze() {
        scene.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.changeTexture(renderer.bitmapTx, bitmapFreeze);
                scene.requestRender();
            }
        });
    }

    /**
     * Applies a drag. A drag started on the loupe rim (or not classified) moves the loupe. One
     * started inside pans more finely through the loupe. One started outside, or with no loupe on,
     * pans by the movement divided by mag. With mag 2, a drag of 0.2 moves xPos by 0.1, and inside
     * a loupe with magLoupe 2 by 0.05.
     */
    public void changePos(float xDelta, float yDelta) {

        if (loupeMode != 0 && loupeMark != 2 && loupeMark != 0) {
            xPosLoupe += xDelta;
            yPosLoupe += yDelta;
            checkPosLoupe();

            applyPosLoupe();

            return;
        }

        if (loupeMode != 0 && loupeMark != 2) {
            xPos += xDelta / mag / magLoupe;
            yPos += yDelta / mag / magLoupe;
        } else {
            xPos += xDelta / mag;
            yPos += yDelta / mag;
        }

        checkPos();
        applyPos();
    }

    /**
     * Applies one pinch step. Without a loupe, magnification changes about the finger midpoint,
     * and the midpoint's movement pans. With both fingers outside the loupe, it changes about the
     * loupe centre. With both on the rim, the loupe resizes and follows the midpoint. Otherwise
     * the loupe magnification changes, never below 1.
     */
    public void changeMagPos(float magDelta, float xMid, float yMid, float xMidDelta, float yMidDelta) {

        if (loupeMode == 0) {
            // The midpoint is removed at the old magnification and added back at the new one, with
            // half of the movement applied on each side. From mag 1 to 2 with xMid 0.5 and no
            // movement: -0.5, then +0.25, so xPos ends 0.25 lower.
            xPos += xMidDelta / mag / 2f - xMid / mag;
            yPos += yMidDelta / mag / 2f - yMid / mag;

            mag *= magDelta;
            mag = Math.max(1f, mag);

            xPos += xMidDelta / mag / 2f + xMid / mag;
            yPos += yMidDelta / mag / 2f + yMid / mag;

            checkPos();
            applyMagPos();
        } else if (loupeMark0 == 2 && loupeMark1 == 2) {
            xPos -= xPosLoupe / mag;
            yPos -= yPosLoupe / mag;

            mag *= magDelta;
            mag = max(1f, mag);

            xPos += xPosLoupe / mag;
            yPos += yPosLoupe / mag;

            checkPos();
            applyMagPos();
        } else if (loupeMark0 == 1 && loupeMark1 == 1) {
            radiusLoupe *= magDelta;
            xPosLoupe += xMidDelta;
            yPosLoupe += yMidDelta;

            checkPosLoupe();
            applyRadiusLoupePos();
        } else {
            magLoupe *= magDelta;
            magLoupe = max(1f, magLoupe);

            applyMagLoupe();
        }
    }

    /**
     * Keeps the visible window inside the source: the limit is the source's reach minus half the
     * visible width, 1/mag. With a reach of 1, mag 1 allows only 0, and mag 2 allows -0.5 to 0.5.
     */
    public void checkPos() {
        float offset = 1f / mag;
        float xPosMax = xScreenMaxSource - offset;
        float yPosMax = yScreenMaxSource - offset;

        xPos = max(-xPosMax, min(xPosMax, xPos));
        yPos = max(-yPosMax, min(yPosMax, yPos));
    }

    /**
     * The loupe centre stays within -1 to 1 on each axis.
     */
    public void checkPosLoupe() {
        xPosLoupe = max(-1f, min(1f, xPosLoupe));
        yPosLoupe = max(-1f, min(1f, yPosLoupe));

    }
}

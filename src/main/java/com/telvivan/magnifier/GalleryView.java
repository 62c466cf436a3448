/*
 * Shows the picture files of one storage directory as a three-column grid of square cells, and
 * saves new screenshots into that directory as JPEG files. PictureAdapter picks and creates the
 * directory, lists the image files newest name first, and loads each thumbnail on an AsyncTask
 * into a shared LRU cache. A FileObserver rereads the list whenever files appear or vanish.
 * Outside trash mode a tap reports the cell position to the listener. In trash mode a first tap
 * shrinks a cell and records its file name in previousName, and a second tap on that cell deletes
 * the file and slides the later cells into place; deleteOngoing silences the FileObserver while
 * that happens.
 */
package com.telvivan.magnifier;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.FileObserver;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class GalleryView extends GridView {
    /**
     * Filled by casting the constructor's context, so the view can only be built inside a
     * MainActivity; any other context throws ClassCastException in init.
     */
    MainActivity main;
    DisplayMetrics metrics = new DisplayMetrics();
    PictureAdapter pictureAdapter;
    OnPictureClickListener listener;
    int animationDuration;
    /**
     * File name (view tag) of the cell currently shrunk in trash mode, or null when none is. mark
     * sets it only when its shrink animation ends, so a tap during that animation still counts as
     * a first tap.
     */
    String previousName = null;
    /**
     * Set by the adapter's constructor once the picture directory exists; the FileObserver is only
     * created when it is true.
     */
    boolean dirAvailable = false;
    boolean trash = false;
    /**
     * Degrees by which the loading placeholder is turned in PictureView.onDraw, while
     * sourceOrientation turns the picture itself.
     */
    int rotation = 0;
    int sourceOrientation = 0;
    /**
     * Size factor of a marked cell; revert and delete both start their animations from this scale,
     * so it must match mark's end scale.
     */
    float scalePicture = 0.75f;

    public interface OnPictureClickListener {
        void onPictureClick(int number);
    }

    public GalleryView(Context context) {
        super(context);
        init(context);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        main = (MainActivity) context;
        animationDuration = main.getResources().getInteger(R.integer.animation_duration);
        main.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        setBackgroundColor(Color.WHITE);
        setNumColumns(3);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setChoiceMode(CHOICE_MODE_SINGLE);
        setClipChildren(false);
        pictureAdapter = new PictureAdapter();
        setAdapter(pictureAdapter);
        // One gap of width/180 is used for padding and spacing; on a 1080 px wide display that is
        // 6 px. PictureView's double draw and the adapter's cell width rely on the same divisor.
        int gridPadding = (int) (metrics.widthPixels / 180.0f);
        setHorizontalSpacing(gridPadding);
        setVerticalSpacing(gridPadding);
        setPadding(gridPadding, gridPadding, gridPadding, gridPadding);

        // Trash mode decides by previousName: nothing marked marks the tapped cell, a tap on the
        // marked cell deletes it, and a tap elsewhere grows the old cell back before marking the
        // new one.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (trash) {
                    if (previousName == null) {
                        mark(view);
                    } else {
                        if (previousName.equals(view.getTag())) {
                            delete(view, position);
                        } else {
                            revert();
                            mark(view);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onPictureClick(position);
                    }
                }
            }
        });
    }

    public File getDir() {
        return pictureAdapter.dir;
    }

    public String getDirPath() {
        return pictureAdapter.pathToDirectory;
    }

    /**
     * Shrinks the cell about its centre to scalePicture; fillAfter keeps it small after the
     * animation ends, which is what shows it as marked.
     */
    private void mark(final View view) {
        ScaleAnimation sa = new ScaleAnimation(1.0f, scalePicture, 1.0f, scalePicture,
                view.getWidth() / 2f, view.getHeight() / 2f);
        sa.setDuration(animationDuration);
        sa.setInterpolator(new AccelerateDecelerateInterpolator());
        sa.setFillBefore(false);
        sa.setFillAfter(true);
        sa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                previousName = view.getTag().toString();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });
        view.startAnimation(sa);
    }

    /**
     * The marked cell is found again by its tag among the attached children, because the tapped
     * view may since have been recycled for another file. If it is no longer on screen only the
     * name is cleared.
     */
    private void revert() {
        if (previousName != null) {
            View view = findView(previousName);
            if (view != null) {
                ScaleAnimation sa = new ScaleAnimation(scalePicture, 1.0f, scalePicture, 1.0f, view.getWidth() / 2f, view.getHeight() / 2f);
                sa.setDuration(animationDuration);
                sa.setInterpolator(new AccelerateDecelerateInterpolator());
                sa.setFillBefore(true);
                sa.setFillAfter(false);
                view.startAnimation(sa);
            }
            previousName = null;
        }
    }

    /**
     * Searches only the children the grid has attached, so a file whose cell has scrolled out of
     * view gives null.
     */
    private View findView(String fileName) {
        if (fileName == null) {
            return null;
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (fileName.equals(getChildAt(i).getTag())) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Runs only when the view still carries the marked name. The shrink to zero goes first; the
     * file is removed when it ends, and the neighbours slide after the following layout.
     */
    private void delete(final View view, final int position) {
        if (previousName != null && view != null && previousName.equals(view.getTag())) {
            ScaleAnimation sa = new ScaleAnimation(scalePicture, 0.0f, scalePicture, 0.0f, view.getWidth() / 2f, view.getHeight() / 2f);
            sa.setDuration(animationDuration);
            sa.setInterpolator(new AccelerateInterpolator());
            sa.setFillBefore(true);
            sa.setFillAfter(false);
            sa.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // While set, FileObserver events are ignored, so the file removal does not
                    // start a second reload on top of the one delete does itself.
                    pictureAdapter.deleteOngoing = true;
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    pictureAdapter.delete((PictureView)view);
                    // The grid only lays out its new cells after notifyDataSetChanged, so the
                    // slide is started from a layout listener that removes itself and so runs
                    // once.
                    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            int count = getChildCount();
                            for (int i = 0; i < count; i++) {
                                final PictureView picture = (PictureView)getChildAt(i);
                                // Each visible cell at or after the freed position starts one cell
                                // width to the right and slides left. The start offset staggers
                                // them by an eighth of the duration per cell: with 400 ms, the
                                // cell two places on starts 100 ms later.
                                if (picture.getNumber() >= position) {
                                    TranslateAnimation ta = new TranslateAnimation(view.getWidth(), 0.0f, 0.0f, 0.0f);
                                    ta.setDuration(animationDuration);
                                    ta.setInterpolator(new AccelerateDecelerateInterpolator());
                                    ta.setStartOffset((picture.getNumber() - position) * animationDuration / 8);
                                    // Makes onDraw also paint a second copy one grid width to the
                                    // left and one row lower for as long as the slide runs; the
                                    // end listener switches it off and redraws.
                                    picture.setDoubleDraw(true);
                                    ta.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            // Do nothing
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            picture.setDoubleDraw(false);
                                            picture.invalidate();
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                            // Do nothing
                                        }
                                    });
                                    picture.startAnimation(ta);
                                }
                            }
                        }
                    });
                    // Cleared as soon as the file is deleted and the layout listener is queued,
                    // before the slide animations run.
                    pictureAdapter.deleteOngoing = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Do nothing
                }
            });
            view.startAnimation(sa);
            // Cleared at once, so a tap during the shrink is handled as a fresh first tap.
            previousName = null;
        }
    }

    /**
     * Any marked cell is grown back on both entering and leaving trash mode; the new mode is
     * returned.
     */
    public boolean setTrash(boolean trashable) {
        trash = trashable;
        if (previousName != null) {
            revert();
        }
        return trash;
    }

    public boolean isTrash() {
        return trash;
    }

    public boolean toggleTrash() {
        return setTrash(!isTrash());
    }

    public void setOnPictureClickListener(OnPictureClickListener listener) {
        this.listener = listener;
    }

    /**
     * The name carries the time to the second, so two saves within one second write to the same
     * file and the later one replaces the earlier. The JPEG is written at quality 100; the new
     * file also fires the adapter's FileObserver.
     */
    public void addBitmap(Bitmap bitmap) {
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        File image = new File(pictureAdapter.pathToDirectory + File.separator + timeStamp + " " + "Screen" + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(image);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            Toast.makeText(main, "Saved to " + image.getPath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // A partly written file is closed and removed. The media scan below runs in either
            // case.
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }
            image.delete();
            Toast.makeText(main, "Image could not be saved", Toast.LENGTH_SHORT).show();
        }
        MediaScannerConnection.scanFile(main, new String[]{image.getAbsolutePath()}, null, null);
    }

    /**
     * Decodes at full resolution; null for a position outside the list or when decoding fails.
     */
    public Bitmap getBitmap(int number) {
        Bitmap res = null;
        if (number >= 0 && pictureAdapter.getCount() > number) {
            res = pictureAdapter.getFullBitmap(number);
        }
        return res;
    }

    /**
     * Positions follow the adapter's descending name order, so files named by addBitmap come
     * newest first.
     */
    public String getName(int number) {
        String res = null;
        if (number >= 0 && pictureAdapter.getCount() > number) {
            res = pictureAdapter.fileNames[number];
        }
        return res;
    }

    /**
     * Removes the file at once, without animation or media scan, and refreshes the grid; positions
     * out of range are ignored.
     */
    public void deleteFile(int number) {
        pictureAdapter.delete(number);
    }

    public void setSourceOrientation(int sourceOrientation) {
        this.sourceOrientation = sourceOrientation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getNumberOfFiles() {
        return pictureAdapter.numberOfFiles;
    }

    /**
     * Rereads the directory into the adapter without notifying the grid.
     */
    public void initFiles() {
        pictureAdapter.initFiles();
    }

    // Picture view
    private class PictureView extends ImageView {
        /**
         * Grid cell that keeps its own size, its parent's size and its list position, and draws
         * either a loading placeholder or the rotated picture.
         */
        int viewWidth;
        int viewHeight;
        int parentWidth;
        int parentHeight;
        boolean doubleDraw = false;
        int left = 0;
        int top = 0;
        /**
         * Adapter position of the file shown, set in getView and fixView; delete uses it to decide
         * which cells slide and with what delay.
         */
        int number = 0;
        Paint loadingPaint = new Paint();
        Path loadingPath = new Path();

        public PictureView(Context context) {
            super(context);
        }

        public int getNumber() {
            return number;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public boolean isDoubleDraw() {
            return doubleDraw;
        }

        public void setDoubleDraw(boolean doubleDraw) {
            this.doubleDraw = doubleDraw;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            viewWidth = w;
            viewHeight = h;
            // The parent's width and height give the offsets of the second copy drawn in
            // double-draw mode.
            parentWidth = ((ViewGroup) getParent()).getWidth();
            parentHeight = ((ViewGroup) getParent()).getHeight();
            loadingPaint.setColor(Color.argb(64, 0, 0, 0));
            loadingPath.reset();
            loadingPath.addCircle(0.35f * w, 0.35f * h, 0.3f * w, Path.Direction.CCW);
            loadingPath.addCircle(0.35f * w, 0.35f * h, 0.25f * w, Path.Direction.CW);
            loadingPath.moveTo(0.57f * w, 0.54f * h);
            loadingPath.lineTo(0.61f * w, 0.59f * h);
            loadingPath.lineTo(0.63f * w, 0.56f * h);
            loadingPath.lineTo(0.95f * w, 0.88f * h);
            loadingPath.lineTo(0.88f * w, 0.95f * h);
            loadingPath.lineTo(0.56f * w, 0.63f * h);
            loadingPath.lineTo(0.59f * w, 0.61f * h);
            loadingPath.lineTo(0.54f * w, 0.57f * h);
            loadingPath.close();
            loadingPath.moveTo(0.5f * w, 0.51f * h);
            loadingPath.quadTo(0.63f * w, 0.35f * h, 0.5f * w, 0.19f * h);
            loadingPath.quadTo(0.57f * w, 0.35f * h, 0.5f * w, 0.51f * h);
            loadingPath.close();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            this.left = left;
            this.top = top;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Drawable d = getDrawable();
            // A drawable whose bitmap is null is the loading state, left by setImageBitmap(null)
            // in fixView and delete. save and restore keep the placeholder's rotation off the
            // picture drawn next.
            if (d != null && ((BitmapDrawable)d).getBitmap() == null) {
                canvas.save();
                canvas.rotate(rotation, viewWidth / 2f, viewHeight / 2f);
                canvas.drawPath(loadingPath, loadingPaint);
                canvas.restore();
            }
            if (doubleDraw) {
                canvas.save();
            }
            // Clipping to the cell keeps the turned picture inside it; since cells are square, a
            // turn of 90 degrees still covers the whole cell.
            canvas.clipRect(0, 0, viewWidth, viewHeight);
            canvas.rotate(sourceOrientation, viewWidth / 2f, viewHeight / 2f);
            super.onDraw(canvas);

            if (doubleDraw) {
                // restore undoes the clip and rotation of the first pass, so the second copy is
                // placed from the untouched canvas.
                canvas.restore();
                // The copy's clip and translation both move one parent width left and one cell
                // height plus the width/180 gap down, which is one row lower at the same place in
                // the row.
                canvas.clipRect(-parentWidth, parentWidth / 180 + viewHeight, viewWidth - parentWidth, 2 * viewHeight + parentWidth / 180);
                canvas.translate(-parentWidth, viewHeight + parentWidth / 180);
                canvas.rotate(sourceOrientation, viewWidth / 2f, viewHeight / 2f);
                super.onDraw(canvas);
            }
        }
    }

    // Adapter for GridView
    private class PictureAdapter extends BaseAdapter {
        /**
         * Stays null when external storage is not mounted; the directory is then never set up and
         * the grid stays empty.
         */
        String pathToDirectory = null;
        String[] fileNames;
        File dir = null;
        Filter filter = new Filter();
        int imageWidth;
        ViewGroup.LayoutParams params;
        /**
         * One id per position, taken from the hash of the bare file name, so a file keeps its id
         * after other files are added or removed.
         */
        long[] id;
        long id0 = 0;
        int numberOfFiles = 0;
        FileObserver fileObserver;
        private LruCache<String, Bitmap> bitmapCache;
        private int cacheSize;
        /**
         * Set and cleared by GalleryView.delete around an animated deletion.
         */
        boolean deleteOngoing;

        public PictureAdapter() {
            super();
            boolean exists = false;
            // Both the budget and sizeOf are in KiB, one eighth of the heap limit: a 256 MiB limit
            // gives 262144 / 8 = 32768 KiB of thumbnails.
            cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
            deleteOngoing = false;

            // Prefers Telvivan/Magnifier. If it is missing, PhysicsSoftware/Magnifier is used when
            // it already holds entries; otherwise the Telvivan directory is created.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                pathToDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Telvivan" + File.separator + "Magnifier";
                dir = new File(pathToDirectory);
                if (!dir.exists()) {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "PhysicsSoftware" + File.separator + "Magnifier";
                    File fl = new File(path);
                    if (fl.exists()) {
                        String[] list = fl.list();
                        if (list != null && list.length > 0) {
                            exists = true;
                        }
                    }
                    if (exists) {
                        pathToDirectory = path;
                        dir = fl;
                    } else {
                        dir.mkdirs();
                    }
                }
                if (dir.exists()) {
                    dirAvailable = true;
                    // 0.9777778 equals 1 − 4/180, the width left after two paddings and two
                    // spacings of width/180, split over three columns: on a 1080 px display
                    // round(1056 / 3) = 352 px.
                    imageWidth = Math.round(0.9777778f * metrics.widthPixels / 3);
                    params = new ViewGroup.LayoutParams(imageWidth, imageWidth);
                    // Every notifyDataSetChanged, from either delete path or the FileObserver,
                    // rereads the directory through this observer. The grid's own observer,
                    // registered later, is told first and reads the count at once, so each of
                    // them rereads the directory before notifying too.
                    registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            initFiles();
                        }
                    });
                    initFiles();
                }
            }

            if (dirAvailable) {
                // Events arrive on a background thread; post moves the reload onto the UI thread,
                // where the adapter's data may be changed. The field keeps the observer referenced
                // so it goes on watching.
                fileObserver = new FileObserver(pathToDirectory, FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {
                    @Override
                    public void onEvent(int event, String path) {
                        if (!deleteOngoing) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    initFiles();
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }
                };
                fileObserver.startWatching();
            }
        }

        /**
         * Copies the whole file through a channel transfer and, when requireMove is set, deletes
         * the source afterwards. It returns true once the copy completed, even if that delete
         * fails, and false after any IOException.
         */
        public boolean moveFile(File sourceFile, File destFile, boolean requireMove) {
            boolean moved = false;
            try {
                FileChannel source = new FileInputStream(sourceFile).getChannel();
                FileChannel destination = new FileOutputStream(destFile).getChannel();
                try {
                    source.transferTo(0, source.size(), destination);
                    if (requireMove) {
                        sourceFile.delete();
                    }
                    moved = true;
                } finally {
                    if (source != null) {
                        source.close();
                    }
                    if (destination != null) {
                        destination.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return moved;
        }

        /**
         * Rebuilds the names, count and ids together, so getCount, getItem and getItemId always
         * agree. A missing directory leaves the old list in place, and a failed listing gives a
         * count of 0.
         */
        public void initFiles() {
            if (dir != null && dir.exists()) {
                fileNames = dir.list(filter);
                sortFileNames();
                int length = fileNames != null ? fileNames.length : 0;
                numberOfFiles = length;
                id = new long[length];
                for (int i = 0; i < length; i++) {
                    File file = new File(fileNames[i]);
                    // The File is built from the bare name, so its hash depends on the name alone,
                    // which getItemId returns as the stable id.
                    id[i] = file.hashCode();
                }
            }
        }

        @Override
        public int getCount() {
            return numberOfFiles;
        }

        @Override
        public Object getItem(int position) {
            return fileNames[position];
        }

        @Override
        public long getItemId(int position) {
            // Returns 0 for an empty list or a position beyond the id array.
            return numberOfFiles < 1 || position >= id.length ? 0 : id[position];
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * A recycled cell that already shows this file only gets its new position; any other file
         * goes through fixView. clearAnimation drops a shrink or slide left on the recycled cell.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PictureView itemView;
            final String name = fileNames[position];
            if (convertView == null) {
                itemView = new PictureView(main);
                itemView.setLayoutParams(params);
                fixView(itemView, name, position);
            } else {
                itemView = (PictureView) convertView;
                if (name.equals(itemView.getTag())) {
                    itemView.setNumber(position);
                } else {
                    fixView(itemView, name, position);
                }
                itemView.clearAnimation();
            }
            // A cell bound again for the marked file is drawn full size, so the mark is dropped
            // and the next tap on it marks afresh.
            if (name.equals(previousName)) {
                previousName = null;
            }
            return itemView;
        }

        public void fixView(PictureView pictureView, String name, int position) {
            pictureView.setNumber(position);
            pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            pictureView.setAdjustViewBounds(false);
            Bitmap bitmap = bitmapCache.get(name);
            // A recycled view's tag is either its loaded file name or its pending BitmapWorker.
            // Cancelling the worker keeps its onPostExecute from putting an old picture into this
            // view, whether the new picture is cached or loads in its turn.
            if (pictureView.getTag() != null) {
                // Any tag that is not a String is taken to be the BitmapWorker that fixView
                // stored.
                if (pictureView.getTag().getClass() != String.class) {
                    ((BitmapWorker)pictureView.getTag()).cancel(true);
                }
            }
            if (bitmap == null) {
                BitmapWorker task = new BitmapWorker(pictureView);
                // Clearing the bitmap shows the placeholder until the worker posts its result.
                pictureView.setImageBitmap(null);
                pictureView.setTag(task);
                task.execute(name);
            } else {
                pictureView.setImageBitmap(bitmap);
                pictureView.setTag(name);
            }
        }

        /**
         * The tag must already be the file name, so only a loaded cell can be deleted this way.
         * Image, tag and animation are cleared before the reload, so the recycled view is rebound
         * from scratch, and the media scan drops the removed file from the media store.
         */
        public void delete(PictureView view) {
            String name = view.getTag().toString();
            String path = pathToDirectory + File.separator + name;
            File file = new File(path);
            file.delete();
            view.setImageBitmap(null);
            view.setTag(null);
            view.clearAnimation();
            initFiles();
            notifyDataSetChanged();
            MediaScannerConnection.scanFile(main, new String[]{path}, null, null);
        }

        public void delete(int number) {
            if (number >= 0 && number < numberOfFiles) {
                String name = fileNames[number];
                String path = pathToDirectory + File.separator + name;
                File file = new File(path);
                file.delete();
                initFiles();
                notifyDataSetChanged();
            }
        }

        public Bitmap getBitmap(int position) {
            return getBitmap(fileNames[position]);
        }

        /**
         * A bounds-only pass reads the image size without decoding pixels, and that size sets the
         * sample factor for the real decode.
         */
        public Bitmap getBitmap(String name) {
            String path = pathToDirectory + File.separator + name;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // The sample size keeps the decoded height at four times the cell or more. Take a
            // 3000 px tall image and 352 px cells: 3000 / 4 / 352 = 2, so it decodes 1500 px tall.
            // The decoder rounds other sizes down to a power of two. If the bounds cannot be read,
            // outHeight is negative and the max keeps it at 1.
            options.inSampleSize = Math.max(1, options.outHeight / 4 / imageWidth);
            options.inJustDecodeBounds = false;
            Bitmap result = null;
            // Running out of memory while decoding gives null instead of ending the app;
            // BitmapFactory also returns null for a file it cannot decode.
            try {result = BitmapFactory.decodeFile(path, options);} catch (OutOfMemoryError e) {result = null;}
            return result;
        }

        public Bitmap getFullBitmap(int position) {
            return getFullBitmap(fileNames[position]);
        }

        /**
         * No sample size here, so the result is as large as the stored image.
         */
        public Bitmap getFullBitmap(String name) {
            String path = pathToDirectory + File.separator + name;
            Bitmap result = null;
            try {result = BitmapFactory.decodeFile(path);} catch (OutOfMemoryError e) {result = null;}
            return result;
        }

        /**
         * Sorts descending and ignoring case; names built from yyyy-MM-dd HH:mm:ss order by time,
         * so later saves come first. The sorted names are written back into the same array.
         */
        public void sortFileNames() {
            List<String> list = new ArrayList<String>();
            int length = fileNames != null ? fileNames.length : 0;
            for (int i = 0; i < length; i ++) {
                list.add(fileNames[i]);
            }
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o2.compareToIgnoreCase(o1);
                }
            });
            for (int i = 0; i < length; i ++) {
                fileNames[i] = list.get(i);
            }
        }

        private class Filter implements FilenameFilter {

            @Override
            public boolean accept(File dir, String name) {
                // Substring tests, case-sensitive: a name with ".jpg" anywhere in it is accepted,
                // while ".JPG" or ".jpeg" names are not.
                return !name.contains("last_shared_image") && !name.contains("last_freezed_image") && (name.contains(".jpg") || name.contains(".png"));
            }

        }

        /**
         * Loads one thumbnail off the UI thread. The weak reference lets a cell that leaves the
         * screen be collected before the load ends.
         */
        class BitmapWorker extends AsyncTask<String, Void, NameBitmap> {
            private final WeakReference<PictureView> imageViewReference;

            public BitmapWorker(PictureView imageView) {
                imageViewReference = new WeakReference<PictureView>(imageView);
            }

            // Decode image in background.
            @Override
            protected NameBitmap doInBackground(String... params) {
                Bitmap bitmap = getBitmap(params[0]);
                if (bitmap == null) return null;
                // put only when the name is absent, so a second worker finishing for the same file
                // does not replace a cached bitmap.
                if (bitmapCache.get(params[0]) == null) {
                    bitmapCache.put(params[0], bitmap);
                }
                return new NameBitmap(params[0], bitmap);
            }

            // Once complete, see if ImageView is still around and set bitmap.
            @Override
            protected void onPostExecute(NameBitmap nb) {
                if (imageViewReference != null && nb != null) {
                    PictureView imageView = imageViewReference.get();
                    if (imageView != null) {
                        imageView.setImageBitmap(nb.bitmap);
                        imageView.setTag(nb.name);
                    }
                }
            }
        }

        /**
         * Carries the file name back with the bitmap, so onPostExecute can tag the cell with the
         * name it actually loaded.
         */
        private class NameBitmap {
            String name;
            Bitmap bitmap;

            public NameBitmap(String name, Bitmap bitmap) {
                this.name = name;
                this.bitmap = bitmap;
            }
        }
    }
}

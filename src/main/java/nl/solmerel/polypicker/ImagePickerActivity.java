/*
 * Picks images for the caller. The camera button asks a camera app to write a new file in the
 * app's pictures directory. The grid lists the device's images from MediaStore, unless the
 * camera-only extra is set. Both paths go through select, which toggles a path in an ordered
 * selection list, drops the oldest entry at the limit, rebuilds the thumbnail strip and refreshes
 * the grid's frames. Done returns the selection as uris parsed from file paths with RESULT_OK;
 * Cancel returns RESULT_CANCELED with no data.
 */
package nl.solmerel.polypicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * Lets the user take pictures with the camera app or choose them among the device's images, at
 * most the selection limit, and returns the chosen images as file-path uris.
 */
public class ImagePickerActivity extends Activity {

    /**
     * Intent extra keys; ImagePickerTest spells these strings out, so changing a value breaks
     * callers that use the literal.
     */
    public static final String EXTRA_SELECTION_LIMIT = "nl.solmerel.changer.nl.polypicker.extra.selection_limit";
    public static final String EXTRA_SHOW_ONLY_CAMERA = "nl.solmerel.changer.nl.polypicker.extra.show_only_camera";
    public static final String EXTRA_IMAGE_URIS = "nl.solmerel.changer.nl.polypicker.extra.selected_image_uris";

    /**
     * The request code that onActivityResult checks to recognise the camera's result.
     */
    private static final int REQUEST_TAKE_PICTURE = 1;

    /**
     * The most images kept selected, read once in onCreate.
     */
    private int mSelectionLimit;

    /**
     * The selection in the order chosen; index 0 is the oldest, which select drops first.
     */
    private ArrayList<Uri> mSelectedImages = new ArrayList<Uri>();

    /**
     * Where the camera app writes the picture being taken.
     */
    private File mPictureFile;

    private LinearLayout mSelectedContainer;

    private ArrayAdapter<String> mGalleryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_pp);
        // Without the extra, the limit is Integer.MAX_VALUE, so in effect there is none.
        mSelectionLimit = getIntent().getIntExtra(EXTRA_SELECTION_LIMIT, Integer.MAX_VALUE);
        mSelectedContainer = (LinearLayout) findViewById(R.id.selected_photos_container);

        findViewById(R.id.take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        GridView gallery = (GridView) findViewById(R.id.gallery_grid);
        // In camera-only mode the grid is never filled, so mGalleryAdapter stays null.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_ONLY_CAMERA, false)) {
            gallery.setVisibility(View.GONE);
        } else {
            showGallery(gallery);
        }
        findViewById(R.id.action_btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The uris are parsed from plain paths, so getPath on each gives back the file
                // path.
                data.putExtra(EXTRA_IMAGE_URIS, mSelectedImages.toArray(new Uri[mSelectedImages.size()]));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.action_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void takePicture() {
        // A new time-stamped name for each shot, so earlier pictures are not overwritten; the
        // field keeps it for onActivityResult.
        mPictureFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "picture_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT, the camera app writes the full picture to this file instead of
        // returning a thumbnail in the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPictureFile));
        startActivityForResult(intent, REQUEST_TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // exists() skips a success result for which no file was written.
        if (requestCode == REQUEST_TAKE_PICTURE && resultCode == RESULT_OK && mPictureFile.exists()) {
            select(mPictureFile.getAbsolutePath());
        }
    }

    /**
     * Selects the image, or unselects it when it is selected already. Past the limit the image
     * selected first makes room.
     */
    private void select(String path) {
        Uri uri = Uri.parse(path);
        // remove returns true when the uri was already selected, which turns this pick into an
        // unselect.
        if (!mSelectedImages.remove(uri)) {
            // With a limit of 1, picking A and then B removes A first, so only B is left.
            if (mSelectedImages.size() >= mSelectionLimit) {
                mSelectedImages.remove(0);
            }
            mSelectedImages.add(uri);
        }
        // The strip is rebuilt from the list after every change, so it shows the selection in list
        // order.
        mSelectedContainer.removeAllViews();
        for (Uri selected : mSelectedImages) {
            ImageView thumbnail = (ImageView) getLayoutInflater().inflate(
                    R.layout.list_item_selected_thumbnail, mSelectedContainer, false);
            thumbnail.setImageBitmap(decodeThumbnail(selected.getPath()));
            mSelectedContainer.addView(thumbnail);
        }
        // Null in camera-only mode; otherwise the grid redraws so the frames follow the new
        // selection.
        if (mGalleryAdapter != null) {
            mGalleryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The device's images, newest first; the selected ones are framed.
     */
    private void showGallery(GridView gallery) {
        final ArrayList<String> paths = new ArrayList<String>();
        // Reads only the DATA column, the file path, newest added first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the grid empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        mGalleryAdapter = new ArrayAdapter<String>(this, R.layout.grid_item_gallery_thumbnail, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when the grid offers one.
                ImageView thumbnail = (ImageView) (convertView != null ? convertView : getLayoutInflater()
                        .inflate(R.layout.grid_item_gallery_thumbnail, parent, false));
                String path = getItem(position);
                thumbnail.setImageBitmap(decodeThumbnail(path));
                // The frame follows membership in the selection; 0 clears the background a
                // recycled cell may still carry.
                thumbnail.setBackgroundResource(mSelectedImages.contains(Uri.parse(path))
                        ? R.drawable.gallery_photo_selected : 0);
                return thumbnail;
            }
        };
        gallery.setAdapter(mGalleryAdapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the same path string the cell was drawn from, so the toggle matches the
                // framed state.
                select(paths.get(position));
            }
        });
    }

    private Bitmap decodeThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height, about one sixteenth of the pixels, to keep
        // thumbnails small.
        options.inSampleSize = 4;
        return BitmapFactory.decodeFile(path, options);
    }
}

// Stand-in for the photoselector album library (not served by any registry): picks up to 3 pictures from the DCIM and Pictures folders.
package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evletix.chat.view.PhotoCheckBox;
import com.photoselector.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the .jpg, .jpeg and .png files under the public DCIM and Pictures folders, newest first.
 * The confirm button returns RESULT_OK with extra "photos": the chosen ones, an ArrayList of
 * PhotoModel (Serializable), in the order they were checked.
 */
public class PhotoSelectorActivity extends Activity {

    private final List<PhotoModel> photos = new ArrayList<PhotoModel>();
    /** Shared with every PhotoCheckBox, which refuses a fourth pick. */
    private final ArrayList<PhotoModel> selected = new ArrayList<PhotoModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<File> files = new ArrayList<File>();
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            photos.add(new PhotoModel(file.getPath()));
        }

        final int size = getResources().getDisplayMetrics().widthPixels / 2;
        GridView grid = new GridView(this);
        grid.setNumColumns(2);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public Object getItem(int position) {
                return photos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final PhotoModel model = photos.get(position);
                FrameLayout cell = (FrameLayout) convertView;
                if (cell == null) {
                    cell = new FrameLayout(PhotoSelectorActivity.this);
                    cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    ImageView image = new ImageView(PhotoSelectorActivity.this);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell.addView(image, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    cell.addView(new PhotoCheckBox(PhotoSelectorActivity.this), new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.TOP | Gravity.END));
                }
                ImageView image = (ImageView) cell.getChildAt(0);
                final PhotoCheckBox box = (PhotoCheckBox) cell.getChildAt(1);
                image.setImageBitmap(PhotoPreviewActivity.decode(model.getOriginalPath(), size));
                // A reused cell takes this picture's state without counting against the limit.
                box.setOnCheckedChangeListener(null);
                box.setSelectedList(null);
                box.setChecked(selected.contains(model));
                box.setSelectedList(selected);
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            selected.remove(model);
                        } else if (!selected.contains(model)) {
                            selected.add(model);
                        }
                    }
                });
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        box.toggle();
                    }
                });
                return cell;
            }
        });

        Button confirm = new Button(this);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("photos", selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(confirm, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName().toLowerCase();
            if (child.isDirectory()) {
                collect(child, files);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                files.add(child);
            }
        }
    }
}

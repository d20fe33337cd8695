/*
 * Image picker: start opens it for a result, and initData asks for the read-images permission if
 * needed, then lists image paths from MediaStore in a three-column grid. Taps toggle paths in the
 * shared selected list, which both the commit label and each cell's check mark read. With a limit
 * of 1, the first tap returns at once; otherwise the commit button returns the list. start's
 * listener is called only for RESULT_OK with a non-empty list, so cancelling reports nothing.
 */
package com.torrelia.miaoji.ui.select.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrelia.miaoji.R;
import com.torrelia.miaoji.app.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.common.base.BaseActivity;

/**
 * 选择图片: the device's images from MediaStore, newest first, in a grid; tapping picks up to the given
 * count (a single pick returns at once). The picked files' paths go back to the listener.
 */
public final class ImageSelectActivity extends BaseActivity {

    private static final String INTENT_KEY_MAX = "maxSelect";
    private static final String INTENT_KEY_LIST = "imageList";

    /**
     * Single-image pick, the mode that returns on the first tap.
     */
    public static void start(BaseActivity activity, OnSelectListener listener) {
        start(activity, 1, listener);
    }

    public static void start(BaseActivity activity, int maxSelect, OnSelectListener listener) {
        Intent intent = new Intent(activity, ImageSelectActivity.class);
        intent.putExtra(INTENT_KEY_MAX, maxSelect);
        activity.startActivityForResult(intent, (resultCode, data) -> {
            if (listener == null) return;
            ArrayList<String> list = data == null ? null : data.getStringArrayListExtra(INTENT_KEY_LIST);
            if (resultCode == Activity.RESULT_OK && list != null && !list.isEmpty()) {
                listener.onSelected(list);
            }
        });
    }

    public interface OnSelectListener {
        void onSelected(List<String> data);
    }

    /**
     * Holds paths in tap order, which is also the order returned to the listener.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private ImageAdapter adapter;
    private TextView commitView;
    private int maxSelect;

    @Override
    public int getLayoutId() {
        return R.layout.image_select_activity;
    }

    @Override
    public void initView() {
        adapter = new ImageAdapter(this);
        adapter.setOnItemClickListener((recyclerView, itemView, position) -> toggle(position));
        RecyclerView recyclerView = findViewById(R.id.rv_image_select_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);
        commitView = findViewById(R.id.btn_image_select_commit);
        commitView.setOnClickListener(v -> finishWithResult());
    }

    @Override
    public void initData() {
        // A limit of 0 or below is raised to 1, so the single-pick path applies.
        maxSelect = Math.max(1, getInt(INTENT_KEY_MAX));
        // This runs before loading, so the label reads "(0/n)" and the button starts disabled; it
        // uses commitView, which initView sets.
        updateCommit();
        // From Android 13 (API 33), images need READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Images are loaded whatever the user answered; loadImages handles a refused permission
        // through its catch and the empty-list hint.
        loadImages();
    }

    private void loadImages() {
        ArrayList<String> images = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA};
        // Only rows with a size above zero are asked for, newest modification first; the DATA
        // column holds each file's path.
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.SIZE + ">0", null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows whose path is null or no longer names a file on disk are skipped.
                if (path != null && new File(path).isFile()) images.add(path);
            }
        } catch (SecurityException e) {
            // Without the storage permission the list stays empty.
        }
        adapter.setData(images);
        findViewById(R.id.tv_image_select_hint).setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void toggle(int position) {
        String path = adapter.getItem(position);
        // Tapping a picked image always unpicks it, even when the limit has been reached.
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (maxSelect == 1) {
            selected.add(path);
            finishWithResult();
            return;
        } else if (selected.size() < maxSelect) {
            selected.add(path);
        } else {
            toast("最多选择" + maxSelect + "张图片");
            return;
        }
        // Only the tapped cell is rebound, which redraws its check mark from selected.
        adapter.notifyItemChanged(position);
        updateCommit();
    }

    private void updateCommit() {
        // The label shows the count over the limit, so two of three picked reads "…(2/3)"; the
        // button is enabled only while at least one image is picked.
        commitView.setText(getString(R.string.image_select_commit) + "(" + selected.size() + "/" + maxSelect + ")");
        commitView.setEnabled(!selected.isEmpty());
    }

    private void finishWithResult() {
        if (selected.isEmpty()) return;
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(INTENT_KEY_LIST, selected));
        finish();
    }

    private final class ImageAdapter extends BaseAdapter<String> {

        ImageAdapter(android.content.Context context) {
            super(context);
        }

        @NonNull
        @Override
        public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ImageHolder();
        }

        private final class ImageHolder extends BaseViewHolder {

            private final ImageView imageView;
            private final View checkView;

            ImageHolder() {
                super(R.layout.image_select_item);
                imageView = findViewById(R.id.iv_image_select_image);
                checkView = findViewById(R.id.tv_image_select_check);
            }

            @Override
            public void bind(int position) {
                String path = getItem(position);
                Glide.with(getContext()).load(path).centerCrop().into(imageView);
                // The check mark follows membership in selected, so a rebound cell always matches
                // the current picks.
                checkView.setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
            }
        }
    }
}

/*
 * Builds a dialog that lists the user's sentence banks, fetched over HTTP as soon as the builder
 * is constructed, with one extra create row appended at the end. A click on a row or on the close
 * button can dismiss the dialog and is then reported to an AlbumActionListener with the dialog,
 * plus the position and bean for a row. When items are set directly, a one-shot layout listener
 * posts a pass that caps the list at three quarters of the screen height. The adapter's view
 * holder draws each row's name and cover image.
 */
package app.zenvitec.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.common.base.BaseDialog;
import app.common.base.RecyclerAdapter;

import com.torrelia.miaoji.R;
import com.torrelia.miaoji.http.api.zenvitec.SentenceBankMineCreateApi;
import com.torrelia.miaoji.http.api.zenvitec.GalbeNiaApi;
import com.torrelia.miaoji.http.model.HttpData;
import com.torrelia.miaoji.http.HttpClient;
import com.torrelia.miaoji.http.OnHttpListener;

import app.common.base.BaseActivity;
import com.torrelia.miaoji.app.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.utils.AutoSizeUtils;

/**
 *    desc   : 收录到句库弹窗
 */
public final class CollectToAlbum {

    public static final class CollectToAlbumBuilder
            extends BaseDialog.BaseDialogBuilder<CollectToAlbumBuilder>
            implements RecyclerAdapter.ItemClickListener,
            View.OnLayoutChangeListener,
            Runnable {

        public AppCompatTextView titleView;
        public RecyclerView albumList;
        public AppCompatImageView closeButton;
        public AlbumAdapter adapter;
        /**
         * When true, both close clicks and row clicks dismiss the dialog before the listener runs.
         */
        public boolean autoDismiss = true;
        /**
         * May stay null, in which case a click only dismisses the dialog, and only when
         * autoDismiss is set.
         */
        @Nullable
        public AlbumActionListener listener;

        public CollectToAlbumBuilder(Context context) {
            super(context);

            setContentView(R.layout.collect_to_album_dialog);
            titleView = findViewById(R.id.tv_collect_to_album_title);
            albumList = findViewById(R.id.rv_collect_to_album_list);
            setOnClickListener(closeButton = findViewById(R.id.tv_collect_to_album_close));
            adapter = new AlbumAdapter(getContext());
            adapter.setOnItemClickListener(this);
            albumList.setAdapter(adapter);
            // The request starts here, so the context passed in must be a BaseActivity or the cast
            // in loadAlbums fails.
            loadAlbums();
        }

        /**
         * 加载句库
         */
        public final void loadAlbums() {
            HttpClient.get((BaseActivity) getContext())
                    .api(new SentenceBankMineCreateApi())
                    .request(new OnHttpListener<HttpData<List<GalbeNiaApi.SentenceBankBean>>>() {
                        @Override
                        public void onSucceed(HttpData<List<GalbeNiaApi.SentenceBankBean>> response) {
                            // This replaces whatever the adapter held, and the create row is then
                            // added at index getItemCount(), which is last; with three banks it
                            // lands at position 3.
                            adapter.setData(response.getData());
                            final GalbeNiaApi.SentenceBankBean record = new GalbeNiaApi.SentenceBankBean(0, 0, 0, 0, 0, 0, 0,
                                    true, 0.0, "", "", "收录到我的句库", "", 0, 0, 0);
                            // The create flag makes bind show the upload drawable instead of a
                            // cover from the bean.
                            record.setCreate(true);
                            record.setName("收录到我的句库");
                            adapter.addItem(adapter.getItemCount(), record);
                        }

                        @Override
                        public void onFail(Exception e) { ((BaseActivity) getContext()).onFail(e); }
                    });
        }

        public CollectToAlbumBuilder setAutoDismiss(boolean dismiss) {
            autoDismiss = dismiss;
            return this;
        }

        public CollectToAlbumBuilder setItems(List items) {
            adapter.setData(items);
            // The height check has to wait for a layout of the new rows, so it is hooked to the
            // next layout change.
            albumList.addOnLayoutChangeListener(this);
            return this;
        }

        /**
         * Each id is resolved to its string resource before being handed to setItemNames.
         */
        public CollectToAlbumBuilder setItemIds(int... ids) {
            final ArrayList<String> data = new ArrayList<>(ids.length);
            for (int id : ids) {
                data.add(getString(id));
            }
            return setItemNames(data.toArray(new String[0]));
        }

        public CollectToAlbumBuilder setItemNames(String... items) {
            // The rows show bank entries, so each name becomes an entry of that name.
            final ArrayList<GalbeNiaApi.SentenceBankBean> data = new ArrayList<>(items.length);
            for (String name : items) {
                data.add(new GalbeNiaApi.SentenceBankBean(0, 0, 0, 0, 0, 0, 0, false, 0.0, "", "", name, "", 0, 0, 0));
            }
            return setItems(data);
        }

        public CollectToAlbumBuilder setListener(AlbumActionListener<GalbeNiaApi.SentenceBankBean> listener) {
            this.listener = listener;
            return this;
        }

        public CollectToAlbumBuilder setHorizontalPadding(int padding) {
            // This also resets top and bottom padding to zero rather than keeping them.
            getContentView().setPadding(padding, 0, padding, 0);
            return this;
        }

        public CollectToAlbumBuilder setDialogTitle(String title) {
            titleView.setText(title);
            return this;
        }

        @Override
        public void onClick(View view) {
            // Dismissal comes before the listener call, so the listener runs after the dialog is
            // closed.
            if (autoDismiss) {
                dismiss();
            }
            if (view == closeButton && listener != null) {
                listener.onCloseClick(getDialog());
            }
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Removing itself makes this a one-shot check for each setItems call, and posting
            // defers run() until after the current layout pass.
            albumList.removeOnLayoutChangeListener(this);
            post(this);
        }

        public final int getScreenHeight() {
            return getResources().getDisplayMetrics().heightPixels;
        }

        @Override
        public void run() {
            final ViewGroup.LayoutParams params = albumList.getLayoutParams();
            // The division happens before the multiplication, so the remainder is dropped: a 2340
            // px screen gives 585 * 3 = 1755.
            final int maxHeight = getScreenHeight() / 4 * 3;
            if (albumList.getHeight() > maxHeight) {
                // Layout params are reassigned only when the height actually changes, since
                // setLayoutParams requests a new layout.
                if (params.height != maxHeight) {
                    params.height = maxHeight;
                    albumList.setLayoutParams(params);
                }
            } else {
                // A list that fits falls back to wrap content, which undoes an earlier cap.
                if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    albumList.setLayoutParams(params);
                }
            }
        }

        @Override
        public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
            if (autoDismiss) {
                dismiss();
            }
            if (listener != null) {
                // For the appended create row, position is the last index and the item has
                // getCreate() true.
                listener.onItemClick(getDialog(), position, adapter.getItem(position));
            }
        }
    }

    public static final class AlbumAdapter extends BaseAdapter<GalbeNiaApi.SentenceBankBean> {

        public AlbumAdapter(Context context) {
            super(context);
        }

        @NonNull
        @Override
        public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AlbumViewHolder();
        }

        public final class AlbumViewHolder extends BaseViewHolder {

            public TextView titleView;
            public AppCompatImageView coverView;

            public AlbumViewHolder() {
                super(R.layout.album_small_item);
                titleView = findViewById(R.id.tv_album_title);
                coverView = findViewById(R.id.iv_album_avatar);

                // Copies the cover's existing margins into LinearLayout params, then fixes its
                // size at 60 dp wide by 72 dp tall through AutoSizeUtils.
                final ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) coverView.getLayoutParams());
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(marginParams);
                params.height = AutoSizeUtils.dp2px(AlbumAdapter.this.getContext(), 72);
                params.width = AutoSizeUtils.dp2px(AlbumAdapter.this.getContext(), 60);
                coverView.setLayoutParams(params);
            }

            @Override
            public void bind(int position) {
                final GalbeNiaApi.SentenceBankBean record = AlbumAdapter.this.getItem(position);
                titleView.setText(record.getName());
                Glide
                        .with(AlbumAdapter.this.getContext())
                        .load(record.getCreate() ? R.drawable.btn_upload_image : record.getImg())
                        .into(coverView);
            }
        }
    }

    /**
     * 列表框监听器
     */
    public interface AlbumActionListener<T> {

        /**
         * Does nothing by default, so an implementer only has to supply onItemClick.
         */
        default void onCloseClick(BaseDialog dialog) {}

        void onItemClick(BaseDialog dialog, int position, T item);
    }
}

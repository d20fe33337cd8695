/*
 * Shows a list of choices in a dialog built through a chained builder. Builder inflates
 * ui_list_dialog and feeds the items to an ItemAdapter, which renders each one with
 * String.valueOf. It registers itself as both the adapter's item-click listener and the cancel
 * view's click listener. A tap on a row dismisses the dialog, then hands the listener the dialog,
 * the row's position and the item at that position. A tap on cancel only dismisses.
 */
package app.common.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.torrelia.miaoji.R;
import com.torrelia.miaoji.app.BaseAdapter;

import java.util.Arrays;
import java.util.List;

import app.common.base.BaseDialog;
import app.common.base.RecyclerAdapter;

/**
 * A list of choices (each shown by its toString()) with a cancel button; picking one dismisses the dialog and
 * tells the listener.
 */
public final class ListDialog {

    private ListDialog() {}

    public interface OnListener<T> {

        void onItemSelected(@Nullable BaseDialog dialog, int position, T data);
    }

    /**
     * Raw types let one Builder carry a listener of any element type, so the caller must give a
     * listener whose T matches the items actually set.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static final class Builder extends BaseDialog.BaseDialogBuilder<Builder>
            implements RecyclerAdapter.ItemClickListener {

        private final ItemAdapter adapter;
        @Nullable
        private OnListener listener;

        public Builder(Context context) {
            super(context);
            setContentView(R.layout.ui_list_dialog);
            RecyclerView listView = findViewById(R.id.rv_ui_list);
            TextView cancelView = findViewById(R.id.tv_ui_cancel);
            adapter = new ItemAdapter(context);
            adapter.setOnItemClickListener(this);
            listView.setAdapter(adapter);
            setOnClickListener(cancelView);
        }

        public Builder setItems(List<?> data) {
            adapter.setData((List<Object>) data);
            return this;
        }

        public Builder setItems(String... data) {
            // Arrays.asList wraps the varargs array as a list, so setItems("a", "b") gives two
            // rows.
            return setItems(Arrays.asList(data));
        }

        public <T> Builder setListener(@Nullable OnListener<T> listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
            // The dialog is dismissed before the callback, so the listener receives a dialog that
            // is already closing; its dialog parameter is @Nullable.
            dismiss();
            if (listener != null) {
                listener.onItemSelected(getDialog(), position, adapter.getItem(position));
            }
        }

        @Override
        public void onClick(View view) {
            dismiss();
        }
    }

    private static final class ItemAdapter extends BaseAdapter<Object> {

        ItemAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BaseViewHolder(R.layout.ui_list_item) {
                @Override
                public void bind(int position) {
                    ((TextView) getItemView()).setText(String.valueOf(getItem(position)));
                }
            };
        }
    }
}

/*
 * Wraps any adapter set on it in a ConcatAdapter placed between two fixed-view adapters: headers
 * first, then the adapter's rows, then footers. addHeaderView and addFooterView inflate a layout
 * against this view and append it. Views can be added before or after setAdapter, because the same
 * two adapters are reused in every wrap.
 */
package com.lib.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView with header and footer views around its adapter's items.
 */
public class WrapRecyclerView extends RecyclerView {

    private final ViewsAdapter headers = new ViewsAdapter();
    private final ViewsAdapter footers = new ViewsAdapter();

    public WrapRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // A null adapter clears the whole list, headers and footers included, since they exist
        // only inside the ConcatAdapter.
        super.setAdapter(adapter == null ? null : new ConcatAdapter(headers, adapter, footers));
    }

    public View addHeaderView(@LayoutRes int id) {
        View view = inflate(id);
        // add calls notifyItemInserted, so a list that is already attached shows the new header at
        // once.
        headers.add(view);
        return view;
    }

    public View addFooterView(@LayoutRes int id) {
        View view = inflate(id);
        footers.add(view);
        return view;
    }

    public void removeFooterView(View view) {
        footers.remove(view);
    }

    private View inflate(@LayoutRes int id) {
        return LayoutInflater.from(getContext()).inflate(id, this, false);
    }

    /** Shows fixed views, one view type each. */
    private static final class ViewsAdapter extends Adapter<ViewHolder> {

        private final List<View> views = new ArrayList<>();

        void add(View view) {
            views.add(view);
            notifyItemInserted(views.size() - 1);
        }

        void remove(View view) {
            int index = views.indexOf(view);
            if (index != -1) {
                views.remove(index);
                notifyItemRemoved(index);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Each view's identity hash serves as its view type, so every header or footer gets
            // its own holder and is never rebound into another slot.
            return System.identityHashCode(views.get(position));
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            for (View view : views) {
                if (System.identityHashCode(view) == viewType) {
                    // A view can only have one parent, so a fixed view handed to a new holder must
                    // first be taken out of the parent it was attached to before.
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    return new ViewHolder(view) {};
                }
            }
            throw new IllegalStateException("no view of type " + viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {}

        @Override
        public int getItemCount() {
            return views.size();
        }
    }
}

/*
 * Keeps the item list inside a RecyclerAdapter, and each mutator makes the matching notify call so
 * RecyclerView animates only the rows that changed. Rows are subclasses of the inner
 * BaseViewHolder, which inflates its layout against getRecyclerView() and binds itself by
 * position. Before every bind the adapter calls bindClickListeners. Partial updates travel as
 * payloads from the three-argument setItem to bindPayloads.
 */
package com.torrelia.miaoji.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.common.base.RecyclerAdapter;

/**
 * An adapter over a list of data items, each shown by a {@link BaseViewHolder} that inflates its own layout.
 */
public abstract class BaseAdapter<T> extends RecyclerAdapter<BaseAdapter<T>.BaseViewHolder> {

    /**
     * Owned by the adapter: setData and addData copy references into it rather than keeping the
     * caller's list, so later changes to that list don't show.
     */
    private final List<T> data = new ArrayList<>();

    public BaseAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    /** The number of data items. */
    public int getCount() {
        return data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    /** The adapter's own (mutable) list. */
    public List<T> getData() {
        // Changes made through this list make no notify call, so the caller must notify the
        // adapter itself.
        return data;
    }

    /** Replaces the items. */
    public void setData(@Nullable List<T> list) {
        // A null list just clears it; in both cases every row is redrawn.
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    /** Appends the items. */
    public void addData(@Nullable List<T> list) {
        // Null or empty input returns without a notify call.
        if (list == null || list.isEmpty()) {
            return;
        }
        // Example: 10 items plus 3 new ones gives notifyItemRangeInserted(10, 3), so only rows 10
        // to 12 are bound.
        int start = data.size();
        data.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    public void addItem(int position, T item) {
        // position may equal getCount() to append; outside 0..getCount() List.add throws before
        // any notify.
        data.add(position, item);
        notifyItemInserted(position);
    }

    public void setItem(int position, T item) {
        data.set(position, item);
        notifyItemChanged(position);
    }

    /** Replaces the item and rebinds it with the payload (see {@link BaseViewHolder#bindPayloads}). */
    public void setItem(int position, T item, @Nullable Object payload) {
        data.set(position, item);
        notifyItemChanged(position, payload);
    }

    public void removeItem(int position) {
        // List.remove(int) is chosen because position is an int, even when T is Integer.
        data.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        bindClickListeners(holder);
        holder.bind(position);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full rebind, so it falls back to the two-argument path.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        bindClickListeners(holder);
        holder.bindPayloads(position, payloads);
    }

    private View inflate(@LayoutRes int id) {
        ViewGroup parent = getRecyclerView();
        View view = LayoutInflater.from(getContext()).inflate(id, parent, false);
        // With a null parent the inflated root gets no layout params, so it gets full width and
        // wrap-content height.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;
    }

    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(@LayoutRes int id) {
            // As an inner class, the holder needs its adapter instance, whose inflate it uses in
            // the super call.
            super(BaseAdapter.this.inflate(id));
        }

        public abstract void bind(int position);

        /** Binds a partial change; by default nothing beyond what {@link #bind} showed. */
        public void bindPayloads(int position, @Nullable List<Object> payloads) {}

        public View getItemView() {
            return itemView;
        }

        public <V extends View> V findViewById(@IdRes int id) {
            return itemView.findViewById(id);
        }
    }
}

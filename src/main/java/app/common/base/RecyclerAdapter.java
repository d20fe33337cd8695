/*
 * Adds click handling and a default layout manager to RecyclerView adapters. Listeners are stored
 * on the adapter and wired onto each holder by bindClickListeners. At click time the holder's
 * current adapter position is read, so moves and removals since the bind are reflected. When
 * attached, the adapter keeps the list for listener callbacks and gives it createLayoutManager's
 * result if the list has no layout manager yet.
 */
package app.common.base;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter with item, item-child and long-click listeners; it gives its list a layout manager
 * ({@link #createLayoutManager}) when the list has none.
 */
public abstract class RecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface ItemClickListener {
        void onItemClick(@Nullable RecyclerView recyclerView, @Nullable View itemView, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(@Nullable RecyclerView recyclerView, @Nullable View childView, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(@Nullable RecyclerView recyclerView, @Nullable View itemView, int position);
    }

    private final Context context;
    @Nullable
    private RecyclerView recyclerView;
    @Nullable
    private ItemClickListener itemClickListener;
    @Nullable
    private OnItemLongClickListener itemLongClickListener;
    /**
     * Child listeners are keyed by child view id. A listener added after a holder was bound
     * reaches that holder only on its next bind.
     */
    private final SparseArray<OnItemChildClickListener> childClickListeners = new SparseArray<>();

    public RecyclerAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public int getColor(@ColorRes int id) {
        return ContextCompat.getColor(context, id);
    }

    @Nullable
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setOnItemClickListener(@Nullable ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnChildClickListener(@IdRes int id, @Nullable OnItemChildClickListener listener) {
        childClickListeners.put(id, listener);
    }

    public void setOnItemLongClickListener(@Nullable OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /** The layout manager given to a list that has none; null leaves it without. */
    @Nullable
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        // The default is a vertical list; the grid adapters override this method.
        return new LinearLayoutManager(context);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // A layout manager already set on the list, for example from XML, is kept.
        if (recyclerView.getLayoutManager() == null) {
            RecyclerView.LayoutManager layoutManager = createLayoutManager(context);
            if (layoutManager != null) {
                recyclerView.setLayoutManager(layoutManager);
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Cleared on detach so that the adapter does not keep the list it has left.
        this.recyclerView = null;
    }

    /** Sends the holder's clicks to the listeners; called on every bind. */
    protected void bindClickListeners(VH holder) {
        View itemView = holder.itemView;
        if (itemClickListener != null) {
            itemView.setOnClickListener(view -> {
                // The position is read when the click happens. A NO_POSITION result, for example
                // after the item was removed, drops the click.
                int position = holder.getBindingAdapterPosition();
                // The listener is checked again because it may have been cleared after this holder
                // was bound.
                if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                    itemClickListener.onItemClick(recyclerView, view, position);
                }
            });
        }
        if (itemLongClickListener != null) {
            itemView.setOnLongClickListener(view -> {
                int position = holder.getBindingAdapterPosition();
                // With no valid position, the long click returns false and so is not consumed.
                return position != RecyclerView.NO_POSITION && itemLongClickListener != null
                        && itemLongClickListener.onItemLongClick(recyclerView, view, position);
            });
        }
        for (int i = 0; i < childClickListeners.size(); i++) {
            OnItemChildClickListener listener = childClickListeners.valueAt(i);
            View child = itemView.findViewById(childClickListeners.keyAt(i));
            // Ids not found in this item's layout, and ids mapped to null, are skipped.
            if (child == null || listener == null) {
                continue;
            }
            child.setOnClickListener(view -> {
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemChildClick(recyclerView, view, position);
                }
            });
        }
    }
}

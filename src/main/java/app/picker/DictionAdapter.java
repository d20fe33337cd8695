/*
 * Binds a list of strings into read-only RecyclerView rows. Rows whose index appears in the
 * highlighted list are drawn blue with white text, and all other rows light gray with dark text.
 * The adapter reads its public lists on each bind, so a caller that changes items or highlighted
 * has to notify the adapter before rows redraw. A tap on a row's container is forwarded to the
 * registered listener with that row's position.
 */
package app.picker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrelia.miaoji.R;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class DictionAdapter extends RecyclerView.Adapter<DictionAdapter.DictionHolder> {
    public Context context;
    public List<String> items;
    /**
     * Zero-based row indexes to highlight; null or empty highlights no row. For example, [0, 2]
     * colors the first and third rows.
     */
    public List<Integer> highlighted;
    public DictionListener listener;

    public DictionAdapter(Context context, List<String> items, List<Integer> highlighted) {
        this.context = context;
        this.items = items;
        this.highlighted = highlighted;
    }
    public interface DictionListener {
        void onItemClick(int position);
    }

    public void setListener(DictionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NotNull DictionHolder holder, @SuppressLint("RecyclerView") int position) {
        holder.textView.setText(items.get(position));
        if (highlighted != null && !highlighted.isEmpty() && highlighted.contains(position)) {
            holder.container.setBackgroundColor(Color.parseColor("#47B3FE"));
            holder.textView.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.container.setBackgroundColor(Color.parseColor("#F5F5F5"));
            holder.textView.setTextColor(Color.parseColor("#333333"));
        }
        // The text view is made non-editable and non-clickable so that it behaves as a plain label
        // and taps are handled by the container's listener.
        holder.textView.setFocusableInTouchMode(false);
        holder.textView.setKeyListener(null);
        holder.textView.setClickable(false);
        holder.textView.setFocusable(false);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when this row was bound, not a position queried
                // again at tap time.
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NotNull
    @Override
    public DictionAdapter.DictionHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_diction, parent, false);
        DictionHolder holder = new DictionHolder(v);
        return holder;
    }

    public class DictionHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public LinearLayout container;
        public DictionHolder(@NotNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tx_diction);
            container = itemView.findViewById(R.id.lin_diction);
        }
    }
}

/*
 * Shows a list of options in which one option, given by the 1-based selectedPosition, is the
 * correct one. Tapping the correct row colors it blue and passes true to the listener. Tapping any
 * other row colors it #FF6A48 and passes false. Setting pendingHighlight before a redraw makes the
 * next bind of the correct row show it in blue once, reporting false, after which the flag is
 * cleared. Taps that DebounceUtil reports as too fast after a previous one are ignored.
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

import app.util.DebounceUtil;

public class MatchingAdapter extends RecyclerView.Adapter<MatchingAdapter.MatchingHolder> {
    public Context context;
    public List<String> items;
    /**
     * Compared as position + 1, so it counts from 1: a value of 3 matches the row at adapter
     * position 2.
     */
    public Integer selectedPosition;
    public OnHighlightListener listener;
    /**
     * One-shot flag that is consumed and reset to false by the first bind of the matching row.
     */
    public boolean pendingHighlight = false;

    public MatchingAdapter(List<String> items, Integer selectedPosition, Context context) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        pendingHighlight = false;
    }

    public interface OnHighlightListener {
        void onHighlight(boolean isSelected);
    }
    public void setListener(OnHighlightListener listener) {
        this.listener = listener;
    }
    public void setSelectedPosition(Integer position) {
        this.selectedPosition = position;
    }

    public void setPendingHighlight(boolean pendingHighlight) {
        this.pendingHighlight = pendingHighlight;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NotNull MatchingAdapter.MatchingHolder holder, @SuppressLint("RecyclerView") int position) {
        holder.textView.setText(items.get(position));

        // Every other row, and the matching row once the flag is consumed, gets the default
        // colors, so a later rebind of the correct row removes the revealed highlight.
        if (pendingHighlight && (position+1 == selectedPosition)) {
            holder.container.setBackgroundColor(Color.parseColor("#47B3FE"));
            holder.textView.setTextColor(Color.parseColor("#ffffff"));
            if (listener != null) {
                listener.onHighlight(false);
            }
            pendingHighlight = false;
        } else {
            holder.container.setBackgroundColor(Color.parseColor("#F5F5F5"));
            holder.textView.setTextColor(Color.parseColor("#333333"));
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap colors are set directly on this holder rather than through a rebind, so they
                // last only until the row is bound again.
                if (!DebounceUtil.INSTANCE.isFastClick()) {
                    if ((position+1 == selectedPosition)) {
                        holder.container.setBackgroundColor(Color.parseColor("#47B3FE"));
                        holder.textView.setTextColor(Color.parseColor("#ffffff"));
                        if (listener == null) return;
                        listener.onHighlight(true);
                    } else {
                        holder.container.setBackgroundColor(Color.parseColor("#FF6A48"));
                        holder.textView.setTextColor(Color.parseColor("#ffffff"));
                        if (listener == null) return;
                        listener.onHighlight(false);

                    }
                }
            }
        });
    }

    @NotNull
    @Override
    public MatchingHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_matching, parent, false);
        MatchingHolder holder = new MatchingHolder(v);
        return holder;
    }

    public static class MatchingHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public LinearLayout container;

        public MatchingHolder(@NotNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tx_matching);
            container = itemView.findViewById(R.id.Lin_matchings);
        }
    }
}

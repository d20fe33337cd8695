/*
 * Displays a list of strings as read-only EditText cells. Cells flagged true are colored blue with
 * a visible divider, and cells flagged false are dark gray without one. Every cell has its key
 * listener removed and its focus and clicks disabled, so the EditText acts only as a display.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.torrelia.miaoji.R;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class TzAdapter extends RecyclerView.Adapter<TzAdapter.TzHolder> {
    public Context context;
    public List<String> items;
    public List<Boolean> flags;
    public List<Integer> marked;
    public int offset = 0;

    public TzAdapter(Context context, List<String> items, List<Boolean> flags) {
        this.context = context;
        this.items = items;
        this.flags = flags;
    }

    @Override
    public void onBindViewHolder(@NotNull TzAdapter.TzHolder holder, int position) {
        holder.editText.setText(items.get(position));
        // Reads flags at the same index as items, so flags must be at least as long as items and
        // must hold no null entries.
        if (flags.get(position)==false) {
            holder.divider.setVisibility(View.GONE);
            holder.editText.setTextColor(Color.parseColor("#333333"));
        } else {
            holder.divider.setVisibility(View.VISIBLE);
            holder.editText.setTextColor(Color.parseColor("#47B3FE"));
        }
        // An item that is exactly one tab character is shown as an empty cell but keeps its flag
        // styling. For example, "\t" with flag true gives an empty cell with a visible divider.
        if (items.get(position).equals("\t")) {
            holder.editText.setText("");
        }
        holder.editText.setFocusableInTouchMode(false);
        holder.editText.setKeyListener(null);
        holder.editText.setClickable(false);
        holder.editText.setFocusable(false);
    }

    @NotNull
    @Override
    public TzAdapter.TzHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_tz, parent, false);
        TzHolder holder = new TzHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class TzHolder extends RecyclerView.ViewHolder {
        public EditText editText;
        public View divider;

        public TzHolder(@NotNull View itemView) {
            super(itemView);
            editText = itemView.findViewById(R.id.edi_Tz);
            divider = itemView.findViewById(R.id.view_tianzi);
        }
    }
}

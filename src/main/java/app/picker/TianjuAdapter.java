/*
 * Renders a list of text cells. Cells flagged true are editable blue inputs with a visible
 * divider, and cells flagged false are gray and not focusable. Each bind replaces the EditText's
 * TextWatcher, kept in the view tag, with a new one tied to the current position. That watcher
 * strips every character outside the Chinese ideograph range and reports non-empty results to the
 * listener with the position. When the row at focusPosition is bound, the listener receives its
 * EditText.
 */
package app.picker;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.torrelia.miaoji.R;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class TianjuAdapter extends RecyclerView.Adapter<TianjuAdapter.TianjuHolder> {
    public Context context;
    public List<String> items;
    public List<Boolean> flags;
    /**
     * Index of the row whose EditText is passed to onFocused during bind; setFocusPosition changes
     * it, but the change only affects rows bound after the change.
     */
    public int focusPosition;
    public TianjuListener listener;

    public interface TianjuListener {
        void onFocused(EditText editText);
        void onTextEdited(int position, String newText);
    }

    public TianjuAdapter(Context context, List<String> items, List<Boolean> flags, int focusPosition) {
        this.context = context;
        this.items = items;
        this.flags = flags;
        this.focusPosition = focusPosition;
    }

    public void setListener(TianjuListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NotNull TianjuAdapter.TianjuHolder holder, int position) {
        holder.editText.setSelection(holder.editText.getText().length());
        // 移除旧的 TextWatcher
        if (holder.editText.getTag() instanceof TextWatcher) {
            holder.editText.removeTextChangedListener((TextWatcher) holder.editText.getTag());
        }

        // The old watcher is removed before setText and the new one is added after it, so loading
        // a recycled view's text reports no edit for either position.
        holder.editText.setText(items.get(position));
        // 实时过滤输入，只允许汉字
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The watcher detaches itself around replace, so writing back the filtered text
                // does not call afterTextChanged again.
                String filtered = keepChineseOnly(s.toString(), s.toString());
                holder.editText.removeTextChangedListener(this);
                s.replace(0, s.length(), filtered);
                holder.editText.addTextChangedListener(this);
                // Input that filters down to nothing, such as clearing the cell or typing only
                // "abc", is written back as empty, and onTextEdited is not called for it.
                if (!filtered.equals("")) {
                    if (listener != null) {
                        listener.onTextEdited(position, filtered);
                    }
                }
            }
        };
        holder.editText.addTextChangedListener(watcher);
        holder.editText.setTag(watcher); // 保存当前 watcher

        if (position == focusPosition && listener != null) {
            listener.onFocused(holder.editText);
        }
        // The Boolean from flags is unboxed in this comparison, so flags must be at least as long
        // as items and hold no null entries.
        if (flags.get(position) == false) {
            holder.divider.setVisibility(View.GONE);
            holder.editText.setTextColor(Color.parseColor("#333333"));
            holder.editText.setFocusable(false);
            holder.editText.setClickable(false);
        } else {
            holder.editText.setTextColor(Color.parseColor("#47B3FE"));
            holder.divider.setVisibility(View.VISIBLE);
            holder.editText.setFocusableInTouchMode(true);
            holder.editText.setClickable(true);
            holder.editText.setFocusable(true);
        }
    }

    // 去掉第二个参数中的非汉字字符，第一个参数未使用
    public final String keepChineseOnly(String origin, String filtered) {
        // Example: "a你1好" becomes "你好"; anything outside U+4E00 to U+9FA5 is removed, including
        // full-width Chinese punctuation.
        return filtered.replaceAll("[^\\u4e00-\\u9fa5]", "");
    }
    @NotNull
    @Override
    public TianjuAdapter.TianjuHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_tianju, parent, false);
        TianjuHolder holder = new TianjuHolder(v);
        return holder;
    }

    public class TianjuHolder extends RecyclerView.ViewHolder {
        public EditText editText;
        public View divider;
        public TianjuHolder(@NotNull View itemView) {
            super(itemView);
            editText = itemView.findViewById(R.id.edi_Tj);
            divider = itemView.findViewById(R.id.view_tianju);
        }
    }
    public void setFocusPosition(int focusPosition) {
        this.focusPosition = focusPosition;
    }
}

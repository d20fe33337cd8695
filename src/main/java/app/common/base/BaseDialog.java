/*
 * Builds the app's dialogs in two stages. A builder collects the content view, gravity, width,
 * background, animation, cancel flag and per-view click listeners. create then turns these into
 * one BaseDialog with the app's dialog theme and window attributes. Later calls to create or show
 * return that same dialog, so settings made after it is built no longer reach its window. Clicks
 * on content views are routed through the builder, which looks up the listener by the view's id
 * and passes the dialog along.
 */
package app.common.base;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatDialog;

import com.torrelia.miaoji.R;

/**
 * The app's dialog. Dialogs are put together with a {@link BaseDialogBuilder}: content layout, window gravity,
 * width, animation and click listeners, then {@link BaseDialogBuilder#show()}.
 */
public class BaseDialog extends AppCompatDialog {

    public BaseDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    /** A click on a view of the dialog's content. */
    public interface OnClickListener<V extends View> {
        void onClick(@Nullable BaseDialog dialog, V view);
    }

    @SuppressWarnings("unchecked")
    public static class BaseDialogBuilder<B extends BaseDialogBuilder<?>> implements View.OnClickListener {

        private final Context context;
        private final SparseArray<OnClickListener<View>> clickListeners = new SparseArray<>();
        private BaseDialog dialog;
        private View contentView;
        @StyleRes
        private int animStyle;
        private int gravity = Gravity.CENTER;
        /** 0 = not set: a top or bottom dialog fills the width, others wrap their content. */
        private int width;
        @DrawableRes
        private int background;
        private boolean cancelable = true;

        public BaseDialogBuilder(Context context) {
            this.context = context;
        }

        public B setContentView(@LayoutRes int id) {
            // Inflating against a throwaway FrameLayout, without attaching to it, lets the
            // layout's root keep its layout_ size attributes, which inflating with no parent would
            // drop.
            return setContentView(LayoutInflater.from(context).inflate(id, new android.widget.FrameLayout(context), false));
        }

        public B setContentView(View view) {
            contentView = view;
            return (B) this;
        }

        public B setAnimStyle(@StyleRes int id) {
            animStyle = id;
            return (B) this;
        }

        /** The background of the content, a drawable resource. */
        public B setBackground(@DrawableRes int id) {
            background = id;
            // The background is applied now if content exists and again in create, so it works
            // whether it is set before or after the content view.
            if (contentView != null) {
                contentView.setBackgroundResource(id);
            }
            return (B) this;
        }

        public B setGravity(int gravity) {
            this.gravity = gravity;
            return (B) this;
        }

        /** The window width in pixels (or a ViewGroup.LayoutParams size). */
        public B setWidth(int width) {
            this.width = width;
            return (B) this;
        }

        public B setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return (B) this;
        }

        public B setVisibility(@IdRes int id, int visibility) {
            View view = findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
            return (B) this;
        }

        /** Sends clicks on the view with this id to the listener. */
        public B setOnClickListener(@IdRes int id, @Nullable OnClickListener<View> listener) {
            // The listener is stored by id, but the view gets the click hook only if it is found
            // now, so this call must follow setContentView.
            clickListeners.put(id, listener);
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
            return (B) this;
        }

        /** Sends clicks on these views to {@link #onClick(View)}. */
        public void setOnClickListener(View... views) {
            for (View view : views) {
                if (view != null) {
                    view.setOnClickListener(this);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Views with no listener stored for their id are ignored. Before create, the dialog
            // passed along is null.
            OnClickListener<View> listener = clickListeners.get(view.getId());
            if (listener != null) {
                listener.onClick(dialog, view);
            }
        }

        public Context getContext() {
            return context;
        }

        public Resources getResources() {
            return context.getResources();
        }

        public String getString(@StringRes int id) {
            return context.getString(id);
        }

        public View getContentView() {
            return contentView;
        }

        @Nullable
        public BaseDialog getDialog() {
            return dialog;
        }

        public <V extends View> V findViewById(@IdRes int id) {
            // Returns null until a content view is set.
            return contentView == null ? null : contentView.findViewById(id);
        }

        public void post(Runnable runnable) {
            if (contentView != null) {
                contentView.post(runnable);
            }
        }

        /** Builds the dialog (once) from the settings made so far. */
        public BaseDialog create() {
            if (dialog == null) {
                dialog = new BaseDialog(context, R.style.UiDialogTheme);
                if (contentView != null) {
                    if (background != 0) {
                        contentView.setBackgroundResource(background);
                    }
                    dialog.setContentView(contentView);
                }
                dialog.setCancelable(cancelable);
                // The cancelable flag also decides whether a touch outside the window closes the
                // dialog.
                dialog.setCanceledOnTouchOutside(cancelable);
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    // Example: Gravity.BOTTOM with no width set gives a full-width window, while
                    // Gravity.CENTER, whose vertical part is CENTER_VERTICAL, wraps its content.
                    // An explicit width wins in both cases.
                    int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
                    params.width = width != 0 ? width : vertical == Gravity.TOP || vertical == Gravity.BOTTOM
                            ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
                    // The height wraps the content whatever the gravity.
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.gravity = gravity;
                    if (animStyle != 0) {
                        // With no animation style set, the window's animation attribute is left as
                        // it is.
                        params.windowAnimations = animStyle;
                    }
                    window.setAttributes(params);
                }
            }
            return dialog;
        }

        public BaseDialog show() {
            BaseDialog dialog = create();
            // Calling show again on a dialog that is already showing only returns it.
            if (!dialog.isShowing()) {
                dialog.show();
            }
            return dialog;
        }

        public void dismiss() {
            // Does nothing before create or while the dialog is hidden.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}

/*
 * Shows a message dialog with confirm and cancel buttons. MessageDialogBuilder inflates
 * ui_message_dialog, keeps its four text views and routes clicks on both buttons to its own
 * onClick. Each setter that takes a string resource id resolves it with getString and passes the
 * result to the CharSequence overload, so both paths behave the same. A click always dismisses
 * first. Then, if a listener is set, it calls onConfirm or onCancel depending on which view was
 * tapped. Because onCancel has an empty default, a listener need only implement onConfirm.
 */
package app.common.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.torrelia.miaoji.R;

import app.common.base.BaseDialog;

/**
 * A dialog with a title (@id/tv_ui_title), a message and a confirm button; the cancel button shows once it is
 * given a text.
 */
public final class MessageDialog {

    private MessageDialog() {}

    public interface MessageDialogListener {

        void onConfirm(@Nullable BaseDialog dialog);

        default void onCancel(@Nullable BaseDialog dialog) {}
    }

    public static final class MessageDialogBuilder extends BaseDialog.BaseDialogBuilder<MessageDialogBuilder> {

        private final TextView titleView;
        private final TextView messageView;
        private final TextView cancelView;
        private final TextView confirmView;
        @Nullable
        private MessageDialogListener listener;

        public MessageDialogBuilder(Context context) {
            super(context);
            setContentView(R.layout.ui_message_dialog);
            titleView = findViewById(R.id.tv_ui_title);
            messageView = findViewById(R.id.tv_ui_message);
            cancelView = findViewById(R.id.tv_ui_cancel);
            confirmView = findViewById(R.id.tv_ui_confirm);
            // Both buttons go to onClick below, which tells them apart by comparing the views by
            // reference.
            setOnClickListener(cancelView, confirmView);
        }

        public MessageDialogBuilder setTitle(@StringRes int id) {
            return setTitle(getString(id));
        }

        public MessageDialogBuilder setTitle(@Nullable CharSequence text) {
            titleView.setText(text);
            return this;
        }

        public MessageDialogBuilder setMessage(@StringRes int id) {
            return setMessage(getString(id));
        }

        public MessageDialogBuilder setMessage(@Nullable CharSequence text) {
            messageView.setText(text);
            return this;
        }

        public MessageDialogBuilder setConfirm(@StringRes int id) {
            return setConfirm(getString(id));
        }

        public MessageDialogBuilder setConfirm(@Nullable CharSequence text) {
            confirmView.setText(text);
            return this;
        }

        public MessageDialogBuilder setCancel(@StringRes int id) {
            return setCancel(getString(id));
        }

        /** An empty text hides the cancel button. */
        public MessageDialogBuilder setCancel(@Nullable CharSequence text) {
            cancelView.setText(text);
            // TextUtils.isEmpty also treats null as empty, so setCancel(null) hides the button,
            // while any non-empty text such as "Cancel" makes it visible again.
            cancelView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            return this;
        }

        /** A red confirm button, for confirming a deletion. */
        public MessageDialogBuilder setWarningStyle() {
            confirmView.setTextColor(Color.RED);
            return this;
        }

        /** Builds the dialog now; {@link #show()} then shows it. */
        public MessageDialogBuilder prepare() {
            create();
            return this;
        }

        public MessageDialogBuilder setListener(@Nullable MessageDialogListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void onClick(View view) {
            // Dismissal runs before the listener check, so either button closes the dialog even
            // when no listener is set.
            dismiss();
            if (listener == null) {
                return;
            }
            // The view is compared by reference with the fields captured in the constructor; a
            // click from any other view reaches neither callback.
            if (view == confirmView) {
                listener.onConfirm(getDialog());
            } else if (view == cancelView) {
                listener.onCancel(getDialog());
            }
        }
    }
}

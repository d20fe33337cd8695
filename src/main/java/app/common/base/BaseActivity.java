/*
 * Gives every screen a common start-up and a shared set of helpers. onCreate registers the screen
 * with AppManager, sets the layout, finds the title bar and applies the status bar, then runs
 * loadBackground, initView and initData in that order. onDestroy clears the screen's posted work,
 * closes the loading dialog and unregisters the screen. HTTP callbacks drive a counted loading
 * dialog, so overlapping requests share one dialog. Results of started activities come back
 * through per-request callbacks keyed by generated request codes.
 */
package app.common.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.hjq.bar.TitleBar;
import com.torrelia.miaoji.R;
import com.torrelia.miaoji.http.OnHttpListener;

import java.io.Serializable;

import app.common.manager.AppManager;
import app.common.ui.PayApi;
import app.common.ui.TitleBarHost;
import app.common.ui.ToastHost;
import app.toast.ToastUtils;
import okhttp3.Call;

/**
 * The base of every screen: content layout, init hooks (initView, then initData), title bar, status bar, toasts,
 * loading dialog, HTTP listener, result callbacks, intent extras, click and handler helpers.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements View.OnClickListener, TitleBarHost, ToastHost, PayApi, OnHttpListener<Object> {

    /** Receives the result of {@link #startActivityForResult(Intent, ResultCallback)}. */
    public interface ResultCallback {
        void onActivityResult(int resultCode, @Nullable Intent data);
    }

    /**
     * One main-thread handler is shared by all screens. Each post is tagged with the posting
     * screen as its token, so removing one screen's work leaves the other screens' work in place.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final SparseArray<ResultCallback> resultCallbacks = new SparseArray<>();
    /**
     * Request codes run from 0xC000 to 0xFFFF, so they fit in the 16 bits an activity request code
     * may use.
     */
    private int nextRequestCode = 0xC000;
    private TitleBar titleBar;
    private BaseDialog loadingDialog;
    /**
     * The number of requests or callers that have shown the loading dialog and not yet hidden it.
     */
    private int dialogCount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        int layoutId = getLayoutId();
        // With a layout id of 0, the screen gets no title bar lookup and no status bar settings,
        // but loadBackground, initView and initData still run.
        if (layoutId != 0) {
            setContentView(layoutId);
            // titleBar is set before createStatusBarConfig runs so that the status bar settings
            // can include it.
            titleBar = findTitleBar(getContentView());
            if (titleBar != null) {
                titleBar.setOnTitleBarListener(this);
            }
            createStatusBarConfig().init();
        }
        loadBackground();
        initView();
        initData();
    }

    /** The content layout; 0 means no content view. */
    @LayoutRes
    protected abstract int getLayoutId();

    protected void initView() {}

    protected void initData() {}

    /** Loads the screen's background image; runs once the content view is set. */
    protected void loadBackground() {}

    /** The status bar settings, applied once the content view is set. */
    protected ImmersionBar createStatusBarConfig() {
        ImmersionBar bar = ImmersionBar.with(this).statusBarDarkFont(true);
        if (titleBar != null) {
            bar.titleBar(titleBar);
        }
        return bar;
    }

    public ViewGroup getContentView() {
        return findViewById(Window.ID_ANDROID_CONTENT);
    }

    public Context getContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    @Override
    public void onClick(View view) {}

    public void setOnClickListener(@IdRes int... ids) {
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    public void setOnClickListener(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    public void startActivity(Class<? extends Activity> clazz) {
        startActivity(new Intent(this, clazz));
    }

    public void startActivityForResult(Intent intent, @Nullable ResultCallback callback) {
        int requestCode = nextRequestCode++;
        // Example: once code 0xFFFF is handed out, the counter reaches 0x10000 and goes back to
        // 0xC000, so codes repeat only after 16384 requests.
        if (nextRequestCode > 0xFFFF) {
            nextRequestCode = 0xC000;
        }
        resultCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            // The callback is removed before it is called, so each one runs at most once. Codes
            // with no stored callback reach only the superclass.
            resultCallbacks.remove(requestCode);
            callback.onActivityResult(resultCode, data);
        }
    }

    // ---- intent extras ----

    @Nullable
    public String getString(String name) {
        Bundle extras = getIntent().getExtras();
        return extras == null ? null : extras.getString(name);
    }

    /**
     * A missing extra reads as 0 here and as false in getBoolean.
     */
    public int getInt(String name) {
        return getIntent().getIntExtra(name, 0);
    }

    public boolean getBoolean(String name) {
        return getIntent().getBooleanExtra(name, false);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <S extends Serializable> S getSerializable(String name) {
        return (S) getIntent().getSerializableExtra(name);
    }

    @Nullable
    public Object getExtra(String name) {
        Bundle extras = getIntent().getExtras();
        return extras == null ? null : extras.get(name);
    }

    // ---- main-thread handler, cleared when the screen is destroyed ----

    public boolean post(Runnable runnable) {
        return postDelayed(runnable, 0);
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        // Negative delays are raised to 0. The run time is measured on the uptime clock that the
        // handler uses, so time in deep sleep does not count toward the delay.
        return HANDLER.postAtTime(runnable, this, SystemClock.uptimeMillis() + Math.max(0, delayMillis));
    }

    public void removeCallbacks(Runnable runnable) {
        HANDLER.removeCallbacks(runnable, this);
    }

    public void hideKeyboard(@Nullable View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // ---- title bar ----

    @Nullable
    @Override
    public TitleBar getTitleBar() {
        return titleBar;
    }

    @Override
    public void setTitle(@StringRes int id) {
        // This call resolves to the resource lookup getString(int), not to the intent-extra
        // getString(String) above.
        setTitle(getString(id));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleBar != null) {
            titleBar.setTitle(title);
        }
    }

    @Override
    public void onLeftClick(TitleBar titleBar) {
        // The title bar's left button acts like the back key.
        onBackPressed();
    }

    // ---- toasts ----

    public void toast(@StringRes int id) {
        ToastUtils.show(id);
    }

    public void toast(@Nullable CharSequence text) {
        ToastUtils.show(text);
    }

    /** The text as shown to the user; texts come from the resources already. */
    public String localize(String text) {
        return text;
    }

    /** The device id sent with a login. */
    public String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Returns an empty string rather than null when the system gives no id.
        return id == null ? "" : id;
    }

    // ---- loading dialog ----

    public void showDialog() {
        // A finishing or destroyed screen neither counts the call nor shows the dialog.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        dialogCount++;
        if (loadingDialog == null) {
            // The dialog is built once, on first use, and then reused. It cannot be cancelled, so
            // only hideDialog or onDestroy closes it.
            loadingDialog = new BaseDialog.BaseDialogBuilder<>(this)
                    .setContentView(R.layout.ui_loading_dialog)
                    .setCancelable(false)
                    .create();
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideDialog() {
        // Example: two requests start and the count goes to 2. The first onEnd leaves 1 and the
        // dialog stays; the second brings the count to 0 and dismisses the dialog. Extra hides
        // never push the count below 0.
        if (dialogCount > 0) {
            dialogCount--;
        }
        if (dialogCount == 0 && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    // ---- HTTP listener: a request shows the loading dialog while it runs and toasts its failure ----

    @Override
    public void onStart(Call call) {
        showDialog();
    }

    @Override
    public void onSucceed(Object result) {}

    @Override
    public void onFail(Exception e) {
        // A null exception or one with no message shows no toast.
        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
            toast(e.getMessage());
        }
    }

    @Override
    public void onEnd(Call call) {
        hideDialog();
    }

    @Override
    protected void onDestroy() {
        // Removes only the runnables this screen posted, since they carry the screen as their
        // token.
        HANDLER.removeCallbacksAndMessages(this);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}

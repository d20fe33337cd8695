/*
 * Gives fragments hosted by a BaseActivity a common life cycle and a shared set of helpers.
 * onAttach keeps the host as type A until onDetach, and onCreateView inflates getLayoutId.
 * onViewCreated calls initView, and initData runs on the first onResume after each view is
 * created. HTTP callbacks are forwarded to the host, so fragment and activity requests share its
 * counted loading dialog and its failure toasts.
 */
package app.common.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.torrelia.miaoji.http.OnHttpListener;

import app.common.ui.PayApi;
import app.common.ui.ToastHost;
import app.toast.ToastUtils;
import okhttp3.Call;

/**
 * The base of the app's fragments, hosted by an activity of type A. The view is built in initView; initData runs
 * the first time the fragment is resumed (on screen).
 */
public abstract class BaseFragment<A extends BaseActivity> extends Fragment
        implements View.OnClickListener, ToastHost, PayApi, OnHttpListener<Object> {

    /**
     * Shared by all fragments. Posts carry the posting fragment as their token, so onDestroyView
     * removes only that fragment's own posts.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    @Nullable
    private A activity;
    @Nullable
    private View rootView;
    private boolean dataLoaded;

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast is checked against BaseActivity, the bound of A, so hosting the fragment in any
        // other activity class fails here with a ClassCastException.
        activity = (A) requireActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The flag is reset with each new view, so a fragment whose view is rebuilt loads its data
        // again on the next resume.
        dataLoaded = false;
        int layoutId = getLayoutId();
        // A layout id of 0 gives the fragment no view.
        rootView = layoutId == 0 ? null : inflater.inflate(layoutId, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!dataLoaded) {
            dataLoaded = true;
            // Loading on resume rather than at view creation means that a page kept off screen,
            // where only the current page is resumed, loads nothing until it is shown.
            initData();
        }
    }

    @Override
    public void onDestroyView() {
        // Posted work is removed together with the view, so pending posts do not run after the
        // view is gone.
        HANDLER.removeCallbacksAndMessages(this);
        super.onDestroyView();
        // From here until a new view is inflated, findViewById returns null.
        rootView = null;
    }

    @LayoutRes
    protected abstract int getLayoutId();

    protected void initView() {}

    protected void initData() {}

    @Nullable
    public A getAttachActivity() {
        return activity;
    }

    @Nullable
    public <V extends View> V findViewById(@IdRes int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onClick(View view) {}

    public void setOnClickListener(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    public void startActivity(Class<? extends Activity> clazz) {
        startActivity(new Intent(getContext(), clazz));
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        // Negative delays count as 0.
        return HANDLER.postAtTime(runnable, this, SystemClock.uptimeMillis() + Math.max(0, delayMillis));
    }

    public int getIntArg(String name) {
        Bundle arguments = getArguments();
        // A missing arguments bundle reads as 0 here and as null in getStringArg.
        return arguments == null ? 0 : arguments.getInt(name);
    }

    @Nullable
    public String getStringArg(String name) {
        Bundle arguments = getArguments();
        return arguments == null ? null : arguments.getString(name);
    }

    public void showKeyboard(@Nullable View view) {
        if (view == null) {
            return;
        }
        // Focus is requested first so that the soft keyboard has a view to type into.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideKeyboard(@Nullable View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void toast(@StringRes int id) {
        ToastUtils.show(id);
    }

    // ---- HTTP listener: the host activity shows the loading dialog and the failure ----

    @Override
    public void onStart(Call call) {
        // A detached fragment drops these events, so the host's dialog count is not touched.
        if (activity != null) {
            activity.onStart(call);
        }
    }

    @Override
    public void onSucceed(Object result) {}

    @Override
    public void onFail(Exception e) {
        if (activity != null) {
            activity.onFail(e);
        }
    }

    @Override
    public void onEnd(Call call) {
        if (activity != null) {
            activity.onEnd(call);
        }
    }
}

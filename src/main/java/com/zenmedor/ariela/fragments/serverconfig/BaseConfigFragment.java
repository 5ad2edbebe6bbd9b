/*
 * Base for the server configuration screens. Its host must be a BaseFragmentActivity. It inflates
 * the subclass's layout from getLayoutRes only once, and calls onViewCreated every time the view
 * is created, so subclasses look up their views there. The navigation, toolbar and UI-thread
 * helpers pass through to the host activity and do nothing when no activity is attached.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.common.Utils;

public abstract class BaseConfigFragment extends Fragment {

    private static final String TAG = Utils.makeTAG(BaseConfigFragment.class);

    private View mView;
    protected BaseFragmentActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseFragmentActivity) {
            mActivity = (BaseFragmentActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement BaseFragmentActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing mView means onViewCreated can run again on views that were already set up.
        if(mView == null)
            mView = inflater.inflate(getLayoutRes(), container, false);

        onViewCreated();

        return mView;
    }

    protected abstract int getLayoutRes();
    protected abstract void onViewCreated();

    protected void addAndShowFragment(BaseConfigFragment fragment) {
        if(mActivity != null) mActivity.addAndShowFragment(fragment);
    }

    protected void setToolbarVisible(boolean visible) {
        if(mActivity != null)
            mActivity.setToolBarVisible(visible);
    }

    /**
     * Drops the runnable while the activity is finishing, so late callbacks don't update a screen
     * that is closing; with no attached activity it is dropped silently.
     */
    public void runOnUiThread(Runnable r) {
        if(mActivity != null) {
            if(mActivity.isFinishing()) {
                Log.e(TAG, "runOnUiThread: activity finished / destroyed");
                return;
            }
            mActivity.runOnUiThread(r);
        }
    }

    protected final <T extends View> T findViewById(int id) {
        return mView.findViewById(id);
    }
}

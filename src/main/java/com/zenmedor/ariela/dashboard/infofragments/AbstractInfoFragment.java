/*
 * Base for dashboard info fragments. onCreateView inflates the subclass's getLayoutRes layout only
 * once, keeps it in mView and calls onViewCreated each time. onAttach stores mContext for
 * subclasses. findViewById searches mView, so it needs onCreateView to have run first.
 */
package com.zenmedor.ariela.dashboard.infofragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenmedor.ariela.common.Utils;

public abstract class AbstractInfoFragment extends Fragment {
    private static final String TAG = Utils.makeTAG(AbstractInfoFragment.class);
    private View mView;

    protected Context mContext;

    public AbstractInfoFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Later calls return the view tree inflated earlier instead of building a new one.
        if (mView == null) {
            mView = inflater.inflate(getLayoutRes(), container, false);
        }

        onViewCreated();
        return mView;
    }

    abstract protected int getLayoutRes();
    abstract protected void onViewCreated();

    protected void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * mView is null before onCreateView, so calling this earlier fails.
     */
    protected final <T extends View> T findViewById(int id) {
        return mView.findViewById(id);
    }
}

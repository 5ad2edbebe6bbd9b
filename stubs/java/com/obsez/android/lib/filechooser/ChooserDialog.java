/*
 * Stands in for com.obsez.android.lib.filechooser.ChooserDialog (android-file-chooser): a platform
 * AlertDialog listing the start folder's sub-folders and the files with the given extensions
 * (case-insensitive; hidden entries only when allowed). Tapping ".." or a folder opens it; tapping
 * a file closes the dialog and hands the file to the listener. With dirOnly only folders are listed
 * and the OK button chooses the folder shown.
 */
package com.obsez.android.lib.filechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ChooserDialog {

    @FunctionalInterface
    public interface Result {
        void onChoosePath(String dir, File dirFile);
    }

    private final Context mContext;
    private boolean mDirOnly;
    private boolean mAllowHidden;
    private String[] mSuffixes = new String[0];
    private File mDir = Environment.getExternalStorageDirectory();
    private int mTitleRes, mOkRes, mCancelRes;
    private Result mResult;
    private AlertDialog mDialog;
    private ArrayAdapter<String> mAdapter;
    private final List<File> mEntries = new ArrayList<>();

    public ChooserDialog(Activity activity) {
        mContext = activity;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... suffixes) {
        mDirOnly = dirOnly;
        mAllowHidden = allowHidden;
        mSuffixes = suffixes;
        return this;
    }

    /** A path that is not a folder starts in its parent; with no parent, in the primary storage. */
    public ChooserDialog withStartFile(String startFile) {
        File file = new File(startFile);
        if (!file.isDirectory()) file = file.getParentFile();
        mDir = file != null ? file : Environment.getExternalStorageDirectory();
        return this;
    }

    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        mTitleRes = titleRes;
        mOkRes = okRes;
        mCancelRes = cancelRes;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        mResult = result;
        return this;
    }

    public ChooserDialog build() {
        ListView list = new ListView(mContext);
        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File file = mEntries.get(position);
            if (file.isDirectory()) {
                showDir(file);
            } else {
                mDialog.dismiss();
                choose(file);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setView(list).setNegativeButton(mCancelRes, null);
        if (mTitleRes != 0) builder.setTitle(mTitleRes);
        if (mDirOnly) builder.setPositiveButton(mOkRes, (dialog, which) -> choose(mDir));
        mDialog = builder.create();
        showDir(mDir);
        return this;
    }

    public ChooserDialog show() {
        if (mDialog == null) build();
        mDialog.show();
        return this;
    }

    private void choose(File file) {
        if (mResult != null) mResult.onChoosePath(file.getAbsolutePath(), file);
    }

    private void showDir(File dir) {
        mDir = dir;
        mEntries.clear();
        List<String> names = new ArrayList<>();
        if (dir.getParentFile() != null) {
            mEntries.add(dir.getParentFile());
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                    : a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                if (file.isHidden() && !mAllowHidden) continue;
                if (!file.isDirectory() && (mDirOnly || !matches(file.getName()))) continue;
                mEntries.add(file);
                names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        mAdapter.clear();
        mAdapter.addAll(names);
    }

    private boolean matches(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String suffix : mSuffixes) {
            if (lower.endsWith("." + suffix.toLowerCase(Locale.ROOT))) return true;
        }
        return mSuffixes.length == 0;
    }
}

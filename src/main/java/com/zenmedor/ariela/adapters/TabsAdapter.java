/*
 * Drives a horizontal strip of tabs kept in step with a ViewPager. Each tab shows either its name
 * in upper case or an icon tinted white when selected and translucent white otherwise. A
 * page-change listener registered in the constructor updates mCurrentItem, rebinds the old and new
 * tabs and scrolls the strip to the selected tab. Tapping a tab changes the pager page, and a long
 * press passes the tab's index and entity id to the listener.
 */
package com.zenmedor.ariela.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;

import java.util.ArrayList;
import java.util.List;

public class TabsAdapter extends RecyclerView.Adapter<TabsAdapter.MyViewHolder> {

    private static final String TAG = Utils.makeTAG(TabsAdapter.class);

    /**
     * The adapter's own copy of the caller's tab list; positions in it match ViewPager pages.
     */
    private List<TabItem> mTabItems = new ArrayList<>();
    private ITabLongClickListener mLongClickListener;
    private ViewPager mViewPager;
    /**
     * Index of the selected page, changed only by the page-change listener, so it starts at 0.
     */
    private int mCurrentItem;
    private Context mContext;
    private ItemTouchHelper mItemTouchHelper;
    private RecyclerView mRecycleView;

    private int mSelectedColor;
    private int mUnselectedColor;

    public TabsAdapter(Context context, RecyclerView reccycllerView, ViewPager viewPager, List<TabItem> tabItems, ITabLongClickListener longClickListener) {
        this.mLongClickListener = longClickListener;
        this.mTabItems.addAll(tabItems);
        this.mContext = context;
        this.mViewPager = viewPager;
        mSelectedColor = mContext.getResources().getColor(R.color.md_white_1000);
        mUnselectedColor = mContext.getResources().getColor(R.color.md_white_transparent);
        mRecycleView = reccycllerView;
        // The listener is registered once here, so creating a second adapter for the same pager
        // replaces this one.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Both the new and the old position are refreshed before mCurrentItem is
                // overwritten, because the old index is needed to clear its indicator and color.
                notifyItemChanged(position);
                notifyItemChanged(mCurrentItem);
                mCurrentItem = position;
                mRecycleView.scrollToPosition(mCurrentItem);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Returns the tab index stored in the selected item rather than the position, or -1 when the
     * list is empty or mCurrentItem is past its end.
     */
    public int getCurrentTabId() {
        if (mTabItems != null && !mTabItems.isEmpty()) {
            if (mCurrentItem < mTabItems.size()) {
                return mTabItems.get(mCurrentItem).mTabIndex;
            }
        }
        return -1;
    }

    /**
     * Only the first tab whose entity id matches is updated. Without an icon attribute the image
     * is cleared, so the tab switches to text mode when it is rebound.
     */
    public void updateFromEntity(Entity entity) {
        for(int i=0;i<mTabItems.size();i++) {
            TabItem item = mTabItems.get(i);
            if (item != null && item.mEntityId.equals(entity.id)) {
                item.mName = entity.getFriendlyName();

                item.mImage = "";
                if (entity.attributes != null && entity.attributes.has("icon")) {
                    item.mImage = entity.attributes.getString("icon");
                }
                notifyItemChanged(i);
                break;
            }
        }
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        ImageView image;
        LinearLayout parent;
        View indicator;

        MyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.logo);
            text = view.findViewById(R.id.title);
            parent = view.findViewById(R.id.parent);
            indicator = view.findViewById(R.id.indicator);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_tab_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The selected state comes from the pager itself, not from mCurrentItem.
        if (mViewPager.getCurrentItem() == position) {
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
        }

        TabItem tabItem = mTabItems.get(position);

        if (TextUtils.isEmpty(tabItem.mImage)) {
            holder.text.setText(tabItem.mName.toUpperCase());
            holder.image.setVisibility(View.GONE);
            holder.text.setVisibility(View.VISIBLE);

            if (mViewPager.getCurrentItem() == position) {
                holder.text.setTextColor(mSelectedColor);
            } else {
                holder.text.setTextColor(mUnselectedColor);
            }
        } else {
            holder.image.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.GONE);

            // Drops the first four characters, so "mdi:home" gives "home"; an icon name must be at
            // least four characters long.
            String iconName = tabItem.mImage.substring(4);

            String iconLink = ImageUtils.getInstance(mContext).getMDIImageLink(tabItem.mImage);

            try {
                // The callback compares the pager's current item when the drawable arrives, so the
                // tint matches the selection at that moment.
                ImageUtils.getInstance(mContext).getEntityDrawable(iconName, iconLink, (drawable) -> {
                    if (drawable != null) {
                        updateImageDrawable(holder.image, drawable, mViewPager.getCurrentItem() == position);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        holder.parent.setOnLongClickListener(view -> {
            if (mLongClickListener != null) {
                mLongClickListener.onTabLongClick(tabItem.mTabIndex, tabItem.mEntityId);
                return true;
            } else {
                return false;
            }
        });

        // A smooth page change triggers onPageSelected, which refreshes the indicators.
        holder.parent.setOnClickListener(v -> mViewPager.setCurrentItem(position, true));
    }

    @Override
    public int getItemCount() {
        return mTabItems.size();
    }

    /**
     * Takes a mutable ARGB_8888 copy and paints every pixel whose value is not 0 with newColor,
     * giving a flat single-color shape. The input must be a BitmapDrawable, and the source bitmap
     * is not changed.
     */
    private Drawable adjust(Drawable ic, int newColor) {
        int transparent = Color.argb(0, 0, 0, 0);
        int c;
        Bitmap bitmap;
        bitmap = ((BitmapDrawable) ic).getBitmap();
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int i = 0;
        while (i < bitmap.getWidth()) {
            int j = 0;
            while (j < bitmap.getHeight()) {
                c = bitmap.getPixel(i, j);
                if (c != transparent)
                    bitmap.setPixel(i, j, newColor);
                j++;

            }
            i++;
        }
        return new BitmapDrawable(bitmap);
    }

    /**
     * Runs the pixel-by-pixel recolor on a new thread, then posts the result to the view's UI
     * thread. The color is fixed when this method is called.
     */
    private void updateImageDrawable(ImageView view, Drawable drawable, boolean isChecked) {
        new Thread(() -> {
            int color = isChecked ? mSelectedColor : mUnselectedColor;
            Drawable coloredDrawable = adjust(drawable, color);

            view.post(() -> {
                view.setImageDrawable(coloredDrawable);
            });
        }).start();
    }

    public interface ITabLongClickListener {
        void onTabLongClick(int index, String entityId);
    }
}

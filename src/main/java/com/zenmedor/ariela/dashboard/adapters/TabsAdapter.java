/*
 * Drives a row of tabs that mirrors a ViewPager: each TabItem is bound to a view showing its name,
 * a tinted icon and a selected or unselected background. When the page changes, the old and new
 * tabs are rebound and the list scrolls to the new one. Tapping a tab moves the pager, which fires
 * that same page-change path. Icons are fetched through ImageUtils, recolored on a background
 * thread and posted back; a per-bind token on the ImageView makes late results for a recycled row
 * get dropped.
 */
package com.zenmedor.ariela.dashboard.adapters;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.adapters.TabItem;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;

import java.util.ArrayList;
import java.util.List;

public class TabsAdapter extends RecyclerView.Adapter<TabsAdapter.MyViewHolder>{
    private static final String TAG = Utils.makeTAG(TabsAdapter.class);
    /**
     * Holds its own copy of the constructor's items, so later changes to the caller's list are not
     * seen here.
     */
    private List<TabItem> mTabItems = new ArrayList<>();
    private ITabLongClickListener mLongClickListener;
    private Context mContext;
    private ViewPager mViewPager;
    private RecyclerView mRecycleView;
    /**
     * Last page index seen by the pager listener; starts at 0, the pager's first page.
     */
    private int mCurrentItem;
    /**
     * Icon tints: opaque white for the selected tab, the translucent white resource for every
     * other tab.
     */
    private int mSelectedColor;
    private int mUnselectedColor;

    public TabsAdapter(Context context , RecyclerView recyclerView , ViewPager viewPager , List<TabItem> tabItems, ITabLongClickListener longClickListener) {
        mLongClickListener = longClickListener;
        mTabItems.addAll(tabItems);
        mContext = context;
        mViewPager = viewPager;
        mSelectedColor = mContext.getResources().getColor(R.color.md_white_1000);
        mUnselectedColor = mContext.getResources().getColor(R.color.md_white_transparent);
        mRecycleView = recyclerView;
        if(mViewPager != null){
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Both the new and the previous position are rebound so the highlight moves;
                    // mCurrentItem must be read before the next line overwrites it, or the old tab
                    // would keep its selected colors.
                    notifyItemChanged(i);
                    notifyItemChanged(mCurrentItem);
                    mCurrentItem = i;
                    mRecycleView.scrollToPosition(i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }
    }

    public void updateFromEntity(Entity entity){
        // Only the first tab whose mEntityId equals the entity id is updated. The icon is reset to
        // empty so an entity without an "icon" attribute falls back to the default set in
        // onBindViewHolder.
        for(int i=0;i<mTabItems.size();i++){
            TabItem item = mTabItems.get(i);
            if(item != null && item.mEntityId.equals(entity.id)){
                item.mName = entity.getFriendlyName();
                item.mImage = "";
                if(entity.attributes != null && entity.attributes.has("icon")){
                    item.mImage = entity.attributes.getString("icon");
                }
                notifyItemChanged(i);
                break;
            }
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView image;
        RelativeLayout parent;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.logo);
            text = itemView.findViewById(R.id.title);
            parent = itemView.findViewById(R.id.parent);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dashboard_view_tab, viewGroup, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        TabItem tabItem = mTabItems.get(position);
        holder.text.setText(tabItem.mName);
        // The default is written back into the item, so it stays for later binds.
        if(TextUtils.isEmpty(tabItem.mImage)) {
            tabItem.mImage = "mdi:database";
        }
        // Selection is read from the pager itself, not mCurrentItem; with no pager every tab gets
        // the unselected color.
        if(mViewPager != null && mViewPager.getCurrentItem() == position){
            holder.parent.setBackgroundColor(mContext.getResources().getColor(R.color.dashboard_selected_tab_color));
        }
        else{
            holder.parent.setBackgroundColor(mContext.getResources().getColor(R.color.dashboard_unselected_tab_color));
        }
        // The icon string is expected to start with a four-character prefix, which is stripped:
        // "mdi:database" gives the code "database". The full string is still used to build the
        // link.
        String mdiCode = tabItem.mImage.substring(4);
        String link = ImageUtils.getInstance(mContext).getMDIImageLink(tabItem.mImage);
        // A fresh object per bind marks which binding owns this ImageView; rebinding the holder
        // replaces the tag, so the callback ignores a drawable that arrives for the earlier
        // binding.
        Object bindToken = new Object();
        holder.image.setTag(R.id.logo, bindToken);
        try {
            ImageUtils.getInstance(mContext).getEntityDrawable(mdiCode ,link, drawable -> {
                if(drawable != null && holder.image.getTag(R.id.logo) == bindToken) {
                    updateImageDrawable(holder.image,drawable, mViewPager != null && mViewPager.getCurrentItem() == position);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        // The long press is consumed only when a listener exists.
        holder.parent.setOnLongClickListener(view -> {
            if(mLongClickListener != null){
                mLongClickListener.onTabLongClick(position , tabItem.mEntityId);
                return true;
            }
            return false;
        });

        holder.parent.setOnClickListener(view -> {
            if(mViewPager != null){
                mViewPager.setCurrentItem(position,true);
            }
        });
    }

    /**
     * Returns a recolored copy: the bitmap is copied as a mutable ARGB_8888 bitmap so the source
     * is untouched. Every pixel whose value is not exactly 0 becomes the solid color, which
     * flattens antialiased edges. The drawable must be a BitmapDrawable.
     */
    private Drawable adjust(Drawable d, int color) {
        int transparent = Color.argb(0, 0, 0, 0);
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap().copy(
                Bitmap.Config.ARGB_8888, true);
        for (int i = 0; i < bitmap.getWidth(); i++) {
            for (int j = 0; j < bitmap.getHeight(); j++) {
                if (bitmap.getPixel(i, j) != transparent) {
                    bitmap.setPixel(i, j, color);
                }
            }
        }
        return new BitmapDrawable(bitmap);
    }

    /**
     * The token is captured before the worker starts and checked again on the UI thread, so a
     * recolor finishing after a rebind is discarded; only setImageDrawable runs on the view's
     * thread.
     */
    private void updateImageDrawable(ImageView view , Drawable drawable,boolean selected) {
        Object bindToken = view.getTag(R.id.logo);
        new Thread(() -> {
            int color = selected ? mSelectedColor : mUnselectedColor;
            Drawable drawable1 = adjust(drawable, color);
            view.post(() -> {
                if (view.getTag(R.id.logo) == bindToken) {
                    view.setImageDrawable(drawable1);
                }
            });
        }).start();
    }

    @Override
    public int getItemCount() {
        return mTabItems.size();
    }

    public interface ITabLongClickListener{
        void onTabLongClick(int pos , String entity_id);
    }
}

/*
 * Drives a two-level RecyclerView: the outer adapter shows one group row per entry, and each group
 * row's nested list is filled through ChildViewAdapter with that group's member entities.
 * updateEntities rebuilds the list of (group entity, children) pairs from an entity map via
 * HassUtils and refreshes everything. createViewHolder is shared by both adapters; it maps an
 * EntityType to a layout and holder class and builds the holder by reflection. Attach and detach
 * events are passed on to the holders' onViewAttached and onViewDetached.
 */
package com.zenmedor.ariela.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.view.viewholders.BaseViewHolder;
import com.zenmedor.ariela.view.viewholders.CameraViewHolder;
import com.zenmedor.ariela.view.viewholders.ClimateViewHolder;
import com.zenmedor.ariela.view.viewholders.CoverViewHolder;
import com.zenmedor.ariela.view.viewholders.DarkSkyHolder;
import com.zenmedor.ariela.view.viewholders.GroupViewHolder;
import com.zenmedor.ariela.view.viewholders.InputNumberViewHolder;
import com.zenmedor.ariela.view.viewholders.InputSelectViewHolder;
import com.zenmedor.ariela.view.viewholders.InputTextViewHolder;
import com.zenmedor.ariela.view.viewholders.MediaPlayerViewHolder;
import com.zenmedor.ariela.view.viewholders.SceneViewHolder;
import com.zenmedor.ariela.view.viewholders.SensorViewHolder;
import com.zenmedor.ariela.view.viewholders.SwitchViewHolder;
import com.zenmedor.ariela.view.viewholders.TextViewHolder;
import com.zenmedor.ariela.view.viewholders.TimerViewHolder;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.results.Entity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewAdapter extends RecyclerView.Adapter<GroupViewHolder> {

    private static final String TAG = Utils.makeTAG(ViewAdapter.class);

    /**
     * In each Pair, first is the group entity and second holds its children; the list index is the
     * adapter position.
     */
    private final List<Pair<Entity, List<Entity>>> entities;

    private final Context context;
    /**
     * Decides title visibility only for groups whose name is non-empty and not "Dark Sky".
     */
    private boolean mShowGroupName;

    public ViewAdapter(Context context, boolean showGroupName) {
        this.context = context;
        this.mShowGroupName = showGroupName;
        this.entities = new ArrayList<>();
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The outer list has a single view type, so viewType is ignored and a GroupViewHolder is
        // always built.
        return createViewHolder(EntityType.GROUP, LayoutInflater.from(context), parent);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        final Entity entity = entities.get(position).first;

        holder.bind(entity);
        // Marking the holder non-recyclable keeps RecyclerView from reusing it for another
        // position.
        holder.setIsRecyclable(false);

        // Children are pushed only when the holder carries a nested adapter.
        if(holder.adapter != null) {
            holder.adapter.updateChildren(entities.get(position).second);
        }

        // These checks run after bind, so they test the title as it stands for this row. An empty
        // name or the exact text "Dark Sky" hides the title regardless of mShowGroupName.
        if (TextUtils.isEmpty(holder.name.getText())) {
            holder.name.setVisibility(View.GONE);
        } else if("Dark Sky".equals(holder.name.getText().toString())) {
            holder.name.setVisibility(View.GONE);
        } else {
            holder.name.setVisibility(mShowGroupName ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Replaces the whole outer list for the given group name.
     */
    public void updateEntities(final String group, Map<String, Entity> entityList) {
        Log.e(TAG, "XYZ -> updateEntities -> groupName = " + group);
        entities.clear();

        // When the group equals the localized home_text string, extractGroups fills the list with
        // both flags true; any other name goes to extractGroupEntities.
        if (context.getString(R.string.home_text).equals(group)) {
            HassUtils.extractGroups(group, entityList, entities, true, true);
        } else {
            HassUtils.extractGroupEntities(group, entityList, entities);
        }
        // A full refresh, since the list was cleared and rebuilt.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Constant type, matching onCreateViewHolder, which ignores viewType.
        return EntityType.GROUP.ordinal();
    }

    /**
     * T is chosen by the caller, and the result is cast unchecked, so asking for a holder type
     * that does not match the built class fails with ClassCastException where it is used.
     */
    private static <T extends BaseViewHolder> T createViewHolder(final EntityType type, final LayoutInflater inflater,
                                                                 final ViewGroup parent) {

        // These defaults survive only for SENSOR, VACUUM and TIMER; types with no case take the
        // default branch and get view_text with TextViewHolder.
        int layout = R.layout.view_sensor;
        Class<?> holder = SensorViewHolder.class;

        switch (type) {
            case GROUP:
                layout = R.layout.view_group;
                holder = GroupViewHolder.class;
                break;

            case SCENE:
                layout = R.layout.view_scene;
                holder = SceneViewHolder.class;
                break;

            case SENSOR:
            case VACUUM:
                holder = SensorViewHolder.class;
                break;

            case SWITCH:
                layout = R.layout.view_switch;
                holder = SwitchViewHolder.class;
                break;

            case CLIMATE:
                layout = R.layout.view_climate;
                holder = ClimateViewHolder.class;
                break;

            case COVER:
                layout = R.layout.view_cover;
                holder = CoverViewHolder.class;
                break;

            case DARK_SKY:
            case WEATHER:
                layout = R.layout.view_dark_sky;
                holder = DarkSkyHolder.class;
                break;

            // TIMER keeps the sensor layout but uses its own holder class.
            case TIMER:
                holder = TimerViewHolder.class;
                break;

            case MEDIA_PLAYER:
                layout = R.layout.view_media_player;
                holder = MediaPlayerViewHolder.class;
                break;

            case INPUT_NUMBER:
                layout = R.layout.view_input_number;
                holder = InputNumberViewHolder.class;
                break;

            case INPUT_SELECT:
                layout = R.layout.view_input_select;
                holder = InputSelectViewHolder.class;
                break;

            case INPUT_TEXT:
                layout = R.layout.view_input_text;
                holder = InputTextViewHolder.class;
                break;

            case CAMERA:
                layout = R.layout.view_camera;
                holder = CameraViewHolder.class;
                break;

            case BASE:
                layout = R.layout.view_base;
                holder = BaseViewHolder.class;
                break;

            default:
                layout = R.layout.view_text;
                holder = TextViewHolder.class;
                break;
        }

        // If the constructor lookup or call throws, the exception is dropped and null is returned.
        BaseViewHolder holderObj = null;
        if (layout != -1) {
            final View view = inflater.inflate(layout, parent, false);
            // every holder class has a public (View) constructor
            try {
                // getConstructor finds only a public constructor taking exactly one View.
                Constructor constructor = holder.getConstructor(View.class);
                holderObj = (BaseViewHolder) constructor.newInstance(view);
            } catch (Exception ex) {
            }

        }
        return (T) holderObj;

    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    @Override
    public void onViewAttachedToWindow(GroupViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder != null) {
            holder.onViewAttached();
        }
    }

    @Override
    public void onViewDetachedFromWindow(GroupViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder != null) {
            holder.onViewDetached();
            // On detach the group row's nested list loses its adapter, which removes its child
            // rows.
            if (holder.childRecycler != null) holder.childRecycler.setAdapter(null);
        }
    }

    /**
     * Adapter for a group row's nested list; each child row gets a holder matching its own entity
     * type.
     */
    public static class ChildViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        /**
         * Owned by this adapter; updateChildren copies the caller's entries into it rather than
         * keeping the caller's list.
         */
        private List<Entity> children = new ArrayList<>();

        void updateChildren(final List<Entity> entities) {
            this.children.clear();
            this.children.addAll(entities);
            notifyDataSetChanged();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the ordinal returned by getItemViewType and is turned back into the enum
            // here; for a SWITCH child both ends give SWITCH, so view_switch with SwitchViewHolder
            // is built. The two methods must stay in step.
            EntityType type = EntityType.values()[viewType];

            return ViewAdapter.createViewHolder(type, LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            final Entity entity = children.get(position);
            holder.bind(entity);
            // As in the outer adapter, holders are kept from being reused for other positions.
            holder.setIsRecyclable(false);
        }

        @Override
        public int getItemViewType(int position) {
            final Entity entity = children.get(position);
            // The entity's type ordinal becomes the view type that onCreateViewHolder maps back.
            return entity.type.ordinal();

        }


        @Override
        public int getItemCount() {
            return children.size();
        }

        @Override
        public void onViewAttachedToWindow(BaseViewHolder holder) {
            // Passes the attach event on to the child holder.
            if (holder != null) {
                holder.onViewAttached();
            }
        }

        @Override
        public void onViewDetachedFromWindow(BaseViewHolder holder) {
            if (holder != null) {
                holder.onViewDetached();
            }
        }

    }

}

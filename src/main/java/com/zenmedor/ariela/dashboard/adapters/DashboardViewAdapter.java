/*
 * Shows a dashboard as a list of cards, each built from a pair of a card entity and the child
 * entities shown in that card's nested list, which ChildViewAdapter drives. updateEntities passes
 * the shared pairs list to HassUtils to fill and then redraws every card. onBindViewHolder binds
 * the card entity, hands its children and card type to the holder's child adapter, and decides
 * whether the card title shows. Nested lists are given one shared RecycledViewPool when their
 * holders are created. When a child row binds, it refreshes its entity from the ServiceClient
 * instance, copying newer state, timestamps and attributes onto the stored copy first.
 */
package com.zenmedor.ariela.dashboard.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.fragments.GroupFragment;
import com.zenmedor.ariela.dashboard.views.CameraViewHolder;
import com.zenmedor.ariela.dashboard.views.DashboardGroupViewHolder;
import com.zenmedor.ariela.dashboard.views.TextViewGroupHolder;
import com.zenmedor.ariela.view.viewholders.BaseViewHolder;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private static final String TAG = Utils.makeTAG(DashboardViewAdapter.class);
    /**
     * Given to each card's child RecyclerView in onCreateViewHolder, so child rows built for one
     * card can be reused by another card.
     */
    public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * One entry per card: first is the card entity bound to the card holder, second is the list
     * shown in its nested RecyclerView. HassUtils fills this list in place, which is why the
     * reference can stay final.
     */
    private final List<Pair<Entity, List<Entity>>> entities;
    private final Context context;
    private GroupFragment mGroupFragment;
    /**
     * When false, card titles are hidden. When true, a title shows unless it is empty or equals
     * the one fixed name checked in onBindViewHolder.
     */
    private boolean mShowGroupName;

    public DashboardViewAdapter(GroupFragment fragment, Context context, boolean showGroupName) {
        this.context = context;
        mGroupFragment = fragment;
        mShowGroupName = showGroupName;
        entities = new ArrayList<>();
    }

    /**
     * Inflates the type's layout, then builds the holder by reflection through a public
     * constructor that takes a single View. Any reflection failure is logged and null is returned,
     * so callers must cope with a null holder. The cast to T is unchecked.
     */
    private <T extends DashboardGroupViewHolder> T createViewHolder(DashboardGroupType type, LayoutInflater inflater, ViewGroup parent) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "createViewHolder: type = " + type);
        View view = inflater.inflate(type.layoutRes, parent, false);
        BaseViewHolder viewHolder = null;
        try {
            viewHolder = type.viewHolderClass.getConstructor(View.class).newInstance(view);
        } catch (Exception e) {
            Log.e(TAG, "createViewHolder: exception = " + e.toString());
        }

        return (T) viewHolder;
    }

    @Override
    public DashboardGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onCreateViewHolder: viewType = " + viewType);
        // getItemViewType returns 0 for every position, and this switch maps 0 and every other
        // value to DEFAULT.
        DashboardGroupType type = DashboardGroupType.DEFAULT;
        switch (viewType) {
            case 0:
                type = DashboardGroupType.DEFAULT;
                break;
            default:
                type = DashboardGroupType.DEFAULT;
        }

        DashboardGroupViewHolder viewHolder = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            viewHolder = createViewHolder(type, inflater, parent);
        } catch (Exception e) {
            Log.e(TAG, "onCreateViewHolder: exception = " + e.toString());
        }
        // A null holder is returned after logging. Otherwise the nested list gets the shared pool
        // before anything is bound into it.
        if (viewHolder == null) Log.e(TAG, "onCreateViewHolder: null holder");
        else if (viewHolder.childRecycler != null)
            viewHolder.childRecycler.setRecycledViewPool(recycledViewPool);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        try {
            Entity cardEntity = entities.get(position).first;
            if (cardEntity == null) {
                Log.e(TAG, "onBindViewHolder: null card entity");
                return;
            }
            if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: position = " + position + " cardEntity = " + cardEntity.toString() + " attributes = " + cardEntity.attributes.toString());

            // The holder is bound to the card entity and then marked not recyclable, so a bound
            // card view is not handed to another position.
            holder.bind(entities.get(position).first);
            holder.setIsRecyclable(false);

            if (holder instanceof DashboardGroupViewHolder) {
                DashboardGroupViewHolder viewHolder = (DashboardGroupViewHolder) holder;
                // Falls back to "entities" only when reading the attribute throws, for example
                // when the value is not a String.
                String cardType = "entities";
                try {
                    cardType = (String) entities.get(position).first.attributes.get("lovelace_card_type");
                } catch (Exception e) {
                    Log.e(TAG, "onBindViewHolder: failed to retrieve card type = " + e.toString());
                }
                if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: cardType = " + cardType);
                if (viewHolder.adapter != null) {
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: have adapter");
                    // The fragment goes along with the children so that child holders created
                    // during the child redraw receive it. The new children replace the child
                    // adapter's previous list.
                    viewHolder.adapter.updateChildren(mGroupFragment, entities.get(position).second, cardType);
                } else
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: do not have adapter");

                if (viewHolder.name != null) {
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: have name textview");
                    // Reads the text that the holder's bind has just set. An empty title or the
                    // fixed name below is hidden whatever mShowGroupName says.
                    if (TextUtils.isEmpty(viewHolder.name.getText())) {
                        viewHolder.name.setVisibility(View.GONE);
                    } else if ("Dark Sky".equals(viewHolder.name.getText().toString())) {
                        viewHolder.name.setVisibility(View.GONE);
                    } else {
                        viewHolder.name.setVisibility(mShowGroupName ? View.VISIBLE : View.GONE);
                    }
                } else
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: do have name textview");
            }
        } catch (Exception e) {
            Log.e(TAG, "onBindViewHolder: exception = " + e.toString());
        }
    }

    @Override
    public int getItemViewType(int position) {
        String type = null;
        try {
            type = (String) entities.get(position).first.attributes.get("lovelace_card_type");
        } catch (Exception e) {
            Log.e(TAG, "getItemViewType: exception = " + e.toString());
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        holder.onViewAttached();
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder holder) {
        // Besides notifying the holder, detaching removes the adapter from the card's nested list,
        // so that list's rows are released while the card is off screen.
        holder.onViewDetached();
        if (holder instanceof DashboardGroupViewHolder) {
            DashboardGroupViewHolder viewHolder = (DashboardGroupViewHolder) holder;
            if (viewHolder.childRecycler != null)
                viewHolder.childRecycler.setAdapter(null);
        }
    }

    /**
     * Overload keyed by a dashboard id. HassUtils builds the card pairs from the entity map and
     * layout JSON. Unlike the other overload, exceptions are not caught here. notifyDataSetChanged
     * redraws all cards because no finer change information is available.
     */
    public void updateEntities(int dashBoardId, Map<String, Entity> entityMap, JSONObject lovelaceJson) {
        HassUtils.extractLovelaceGroups(context, dashBoardId, entityMap, entities, lovelaceJson);
        notifyDataSetChanged();
    }

    public void onEntityUpdated(Entity entityToUpdate) {
    }

    /**
     * Extraction failures are logged, and the list is redrawn anyway with whatever entities holds
     * at that point.
     */
    public void updateEntities(JSONObject lovelaceJson, Map<String, Entity> entityMap) {
        try {
            HassUtils.extractLovelaceEntities(context, lovelaceJson, entityMap, entities, null, null);
        } catch (Exception e) {
            Log.e(TAG, "LVLC: extractGroups: exception = " + e.toString());
        }
        notifyDataSetChanged();
    }

    public int getNumberOfCards() {
        return entities.size();
    }

    /**
     * Maps a view type to its layout and holder class. createViewHolder needs the class to have a
     * public constructor taking one View, or it returns null.
     */
    private enum DashboardGroupType {
        DEFAULT(R.layout.view_dashboard_group, DashboardGroupViewHolder.class);

        public final int layoutRes;
        public final Class<? extends BaseViewHolder> viewHolderClass;

        DashboardGroupType(@LayoutRes int itemLayout, Class<? extends BaseViewHolder> viewHolderClass) {
            this.layoutRes = itemLayout;
            this.viewHolderClass = viewHolderClass;
        }
    }

    /**
     * Adapter for the entities inside one card. Each child's view type is the ordinal of its
     * EntityType, so onCreateViewHolder can turn it back into the enum.
     */
    public static class ChildViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final String TAG = Utils.makeTAG(ChildViewAdapter.class);
        private GroupFragment mGroupFragment;
        /**
         * A separate list refilled by updateChildren, so later changes to the caller's list are
         * not seen until the next update.
         */
        private List<Entity> children;

        public ChildViewAdapter() {
            children = new ArrayList<>();
        }

        void updateChildren(GroupFragment groupFragment, List<Entity> entities, String cardType) {
            if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateChildren: parentType = " + cardType);
            children.clear();
            children.addAll(entities);
            // Stored before notifyDataSetChanged so that holders created during the redraw receive
            // this fragment.
            mGroupFragment = groupFragment;
            notifyDataSetChanged();
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onCreateViewHolder: viewType = " + viewType);
            // Reverses getItemViewType. For example, a child whose type is CAMERA yields CAMERA's
            // ordinal, and values()[ordinal] gives CAMERA back.
            return createEntityViewHolder(EntityType.values()[viewType], LayoutInflater.from(parent.getContext()), parent);
        }

        private <T extends BaseViewHolder> T createEntityViewHolder(EntityType type, LayoutInflater inflater, ViewGroup parent) {
            View view;
            BaseViewHolder viewHolder;

            // Only CAMERA gets its own layout and holder. BASE and every other type share the
            // plain row layout.
            switch (type) {
                case CAMERA:
                    view = inflater.inflate(R.layout.view_dashboard_camera, parent, false);
                    viewHolder = new CameraViewHolder(view, mGroupFragment);
                    break;
                case BASE:
                default:
                    view = inflater.inflate(R.layout.view_dashboard_group_item, parent, false);
                    viewHolder = new TextViewGroupHolder(view, mGroupFragment);
                    break;
            }
            return (T) viewHolder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            try {
                Entity entity = children.get(position);
                // The stored entity is refreshed only when a ServiceClient instance exists and
                // returns an entity for this id. Otherwise the stored copy is bound unchanged.
                Entity updatedEntity = null;
                if (ServiceClient.getInstance(null) != null)
                    updatedEntity = ServiceClient.getInstance(null).getEntityById(entity.id);
                if (entity != null && updatedEntity != null) {
                    entity.updateState(updatedEntity.getCurrentState());
                    // Timestamps are copied only when non-empty, so a blank value never replaces a
                    // known time.
                    if (!TextUtils.isEmpty(updatedEntity.last_changed))
                        entity.last_changed = updatedEntity.last_changed;
                    if (!TextUtils.isEmpty(updatedEntity.last_updated))
                        entity.last_updated = updatedEntity.last_updated;
                    entity.applyType();
                    // Records whether the card config supplied its own name or icon, so the fresh
                    // attributes merged below do not overwrite them.
                    boolean nameOriginal = entity.attributes.has("lovelace_name");
                    boolean iconOriginal = entity.attributes.has("lovelace_icon");
                    try {
                        if (updatedEntity.attributes != null) {
                            JSONObject stockAttrs = updatedEntity.attributes.toStockJson();
                            if (stockAttrs != null) {
                                Iterator<String> it = stockAttrs.keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    try {
                                        // Because && binds tighter than ||, this skips "icon" when
                                        // the card set its own icon, and skips "friendly_name" and
                                        // "name" when it set its own name. For example, with
                                        // lovelace_name present, friendly_name keeps the card's
                                        // value while all other keys still update.
                                        if (iconOriginal && "icon".equals(key) || nameOriginal && ("friendly_name".equals(key) || "name".equals(key)))
                                            continue;
                                        entity.attributes.put(key, stockAttrs.get(key));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onBindViewHolder: exception = " + e.toString());
                    }
                    // Runs after the type and attribute refresh, so the default icon choice sees
                    // the updated values.
                    HassUtils.applyDefaultIcon(entity);
                }
                // Binding happens even when no refresh took place, using the stored entity.
                holder.bind(entity);
                holder.setIsRecyclable(false);

            } catch (Exception e) {
                Log.e(TAG, "onBindViewHolder: exception = " + e.toString());
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The ordinal only has to match EntityType.values() in onCreateViewHolder, and both
            // sides use the same enum at runtime.
            return children.get(position).type.ordinal();
        }

        @Override
        public int getItemCount() {
            return children.size();
        }

        @Override
        public void onViewAttachedToWindow(BaseViewHolder holder) {
            holder.onViewAttached();
        }

        @Override
        public void onViewDetachedFromWindow(BaseViewHolder holder) {
            holder.onViewDetached();
        }
    }

}

/*
 * Shows a dashboard as a scrolling list of cards, where each card is an entity paired with its
 * list of child entities. Each card's "lovelace_card_type" attribute becomes a LoveCardType
 * ordinal in getItemViewType, and onCreateViewHolder turns that ordinal back into a layout and
 * holder class by reflection. When a card is bound, its children are handed to the group holder's
 * nested ChildViewAdapter, which picks child holders by parent card type and entity type. Before
 * drawing, each child is refreshed from the live entity held by ServiceClient. All nested child
 * lists share one RecycledViewPool.
 */
package com.zenmedor.ariela.view.lovelace;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.view.customcards.BatteryEntityViewHolder;
import com.zenmedor.ariela.view.customcards.BigNumberCardHolder;
import com.zenmedor.ariela.view.customcards.LightEntityCardHolder;
import com.zenmedor.ariela.view.customcards.LovelaceRokuCardViewHolder;
import com.zenmedor.ariela.view.customcards.LovelaceXiaomiVacuumViewHolder;
import com.zenmedor.ariela.view.customcards.SliderEntityRowViewHolder;
import com.zenmedor.ariela.view.viewholders.BaseViewHolder;
import com.zenmedor.ariela.view.viewholders.CameraViewHolder;
import com.zenmedor.ariela.view.viewholders.ClimateViewHolder;
import com.zenmedor.ariela.view.viewholders.CoverViewHolder;
import com.zenmedor.ariela.view.viewholders.DarkSkyHolder;
import com.zenmedor.ariela.view.viewholders.GroupChildViewHolder;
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
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LovelaceViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private static final String TAG = Utils.makeTAG(LovelaceViewAdapter.class);
    /**
     * Shared by every card's nested child RecyclerView, set in onCreateViewHolder, so child
     * holders can be pooled across cards instead of per card.
     */
    public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * One element per card: first is the card entity that carries "lovelace_card_type", and second
     * is the list of child entities shown inside it. The position in this list is the adapter
     * position.
     */
    private final List<Pair<Entity, List<Entity>>> entities;
    private final Context context;
    /**
     * Only decides whether a non-empty group title is shown. Empty titles and the "Dark Sky" title
     * stay hidden either way.
     */
    private boolean mShowGroupName;

    /**
     * Starts with no cards. The list is filled by the updateEntities overloads, which share this
     * same list instance with HassUtils.
     */
    public LovelaceViewAdapter(Context context, boolean showGroupName) {
        this.context = context;
        mShowGroupName = showGroupName;
        entities = new ArrayList<>();
    }

    /**
     * Forwards the attach event so the holder can start whatever it runs only while on screen.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull BaseViewHolder holder) {
        if (holder != null) {
            holder.onViewAttached();
        }
    }

    /**
     * Besides forwarding the detach event, a group card drops its nested list's adapter, so the
     * child RecyclerView lets go of its child views while the card is off screen.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull BaseViewHolder holder) {
        if (holder != null) {
            holder.onViewDetached();
        }
        if (holder instanceof LovelaceGroupViewHolder) {
            LovelaceGroupViewHolder groupHolder = (LovelaceGroupViewHolder) holder;
            if (groupHolder != null && groupHolder.childRecycler != null) {
                groupHolder.childRecycler.setAdapter(null);
            }
        }
    }

    /**
     * Inflates the layout named by the card type and calls the holder class's (View) constructor
     * by reflection. Every holder class listed in LoveCardType needs that public constructor. Any
     * reflection failure, or a class that is not a LovelaceGroupViewHolder (the erased cast throws
     * inside the try), is logged and gives null.
     */
    private static <T extends LovelaceGroupViewHolder> T createViewHolder(LoveCardType type, LayoutInflater inflater, ViewGroup parent) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "createViewHolder: type = " + type);
        T viewHolder = null;
        View v = inflater.inflate(type.layoutRes, parent, false);
        try {
            viewHolder = (T) (type.viewHolderClass.getConstructor(View.class)).newInstance(v);
        } catch (Exception e) {
            Log.e(TAG, "createViewHolder: exception = " + e.toString());
        }
        return viewHolder;
    }

    /**
     * Maps an entity type to a row layout and holder class for the "entities" card style. Types
     * with no case, for example one not listed here, get the plain text row. VACUUM is drawn as a
     * sensor. TIMER and BATTERY_ENTITY reuse the sensor layout with their own holder classes.
     * Construction failures are dropped silently and give null.
     */
    private static <T extends BaseViewHolder> T createEntityViewHolder(EntityType type, LayoutInflater inflater, ViewGroup parent) {
        int viewLayout = R.layout.view_sensor;
        Class<? extends BaseViewHolder> viewHolder = SensorViewHolder.class;
        switch (type) {
            case BASE: {
                viewLayout = R.layout.view_base;
                viewHolder = BaseViewHolder.class;
                break;
            }
            case CAMERA: {
                viewLayout = R.layout.view_camera;
                viewHolder = CameraViewHolder.class;
                break;
            }
            case CLIMATE: {
                viewLayout = R.layout.view_climate;
                viewHolder = ClimateViewHolder.class;
                break;
            }
            case COVER: {
                viewLayout = R.layout.view_cover;
                viewHolder = CoverViewHolder.class;
                break;
            }
            case GROUP: {
                viewLayout = R.layout.view_child_group;
                viewHolder = GroupChildViewHolder.class;
                break;
            }
            case INPUT_SELECT: {
                viewLayout = R.layout.view_input_select;
                viewHolder = InputSelectViewHolder.class;
                break;
            }
            case INPUT_TEXT: {
                viewLayout = R.layout.view_input_text;
                viewHolder = InputTextViewHolder.class;
                break;
            }
            case MEDIA_PLAYER: {
                viewLayout = R.layout.view_media_player;
                viewHolder = MediaPlayerViewHolder.class;
                break;
            }
            // VACUUM falls through into SENSOR, so vacuums get the sensor layout and holder.
            case VACUUM:
            case SENSOR: {
                viewLayout = R.layout.view_sensor;
                viewHolder = SensorViewHolder.class;
                break;
            }
            case SCENE: {
                viewLayout = R.layout.view_scene;
                viewHolder = SceneViewHolder.class;
                break;
            }
            case SWITCH: {
                viewLayout = R.layout.view_switch;
                viewHolder = SwitchViewHolder.class;
                break;
            }
            case DARK_SKY: {
                viewLayout = R.layout.view_dark_sky;
                viewHolder = DarkSkyHolder.class;
                break;
            }
            case INPUT_NUMBER: {
                viewLayout = R.layout.view_input_number;
                viewHolder = InputNumberViewHolder.class;
                break;
            }
            case TIMER: {
                viewLayout = R.layout.view_sensor;
                viewHolder = TimerViewHolder.class;
                break;
            }
            case SLIDER_ENTITY_ROW: {
                viewLayout = R.layout.view_slider_entity_row;
                viewHolder = SliderEntityRowViewHolder.class;
                break;
            }

            case BATTERY_ENTITY: {
                viewLayout = R.layout.view_sensor;
                viewHolder = BatteryEntityViewHolder.class;
                break;
            }

            default: {
                viewLayout = R.layout.view_text;
                viewHolder = TextViewHolder.class;
                break;
            }
        }

        // The holder is built by reflection through a public (View) constructor, the same contract
        // createViewHolder relies on.
        T holder = null;
        if (viewLayout != -1) {
            View v = inflater.inflate(viewLayout, parent, false);
            try {
                holder = (T) viewHolder.getConstructor(View.class).newInstance(v);
            } catch (Exception e) {
            }
        }
        return holder;
    }

    /**
     * Turns a view type back into a LoveCardType. Each numeric case must equal that constant's
     * position in the enum, because getItemViewType returns ordinal(). For example, ROKU_CARD is
     * declared 23rd, so its ordinal is 22. If the enum is reordered, these numbers have to change
     * with it. Ordinal 21 (UNSUPPORTED) has no case and keeps the starting value.
     */
    @NonNull
    @Override
    public LovelaceGroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onCreateViewHolder: viewType = " + viewType);
        // Any view type not listed below, including 21, ends up as the unsupported card.
        LoveCardType type = LoveCardType.UNSUPPORTED;
        switch (viewType) {
            case 0: {
                type = LoveCardType.DEFAULT;
                break;
            }
            case 1: {
                type = LoveCardType.GLANCE;
                break;
            }
            case 2: {
                type = LoveCardType.PICTURE_GLANCE;
                break;
            }
            case 3: {
                type = LoveCardType.PICTURE_ENTITY;
                break;
            }
            case 4: {
                type = LoveCardType.MARKDOWN;
                break;
            }
            case 5: {
                type = LoveCardType.GAUGE;
                break;
            }
            case 6: {
                type = LoveCardType.IFRAME;
                break;
            }
            case 7: {
                type = LoveCardType.MEDIA_CONTROL;
                break;
            }
            case 8: {
                type = LoveCardType.ALARM_PANEL;
                break;
            }
            case 9: {
                type = LoveCardType.LIGHT_PANEL;
                break;
            }
            case 10: {
                type = LoveCardType.SHOPPING_LIST;
                break;
            }
            case 11: {
                type = LoveCardType.ENTITY_BUTTON;
                break;
            }
            case 12: {
                type = LoveCardType.HORIZONTAL_STACK;
                break;
            }
            case 13: {
                type = LoveCardType.SENSOR;
                break;
            }
            case 14: {
                type = LoveCardType.THERMOSTAT;
                break;
            }
            case 15: {
                type = LoveCardType.CONDITIONAL;
                break;
            }
            case 16: {
                type = LoveCardType.PLANT_STATUS;
                break;
            }
            case 17: {
                type = LoveCardType.PICTURE_ELEMENTS;
                break;
            }
            case 18: {
                type = LoveCardType.WEATHER_FORECAST;
                break;
            }
            case 19: {
                type = LoveCardType.PICTURE;
                break;
            }
            case 20: {
                type = LoveCardType.MAP;
                break;
            }
            // There is no case 21. That ordinal belongs to UNSUPPORTED, which is already the
            // starting value.
            case 22: {
                type = LoveCardType.ROKU_CARD;
                break;
            }
            case 23: {
                type = LoveCardType.HISTORY_GRAPH;
                break;
            }
            case 24: {
                type = LoveCardType.XIAOMI_VACUUM;
                break;
            }
            case 25: {
                type = LoveCardType.LIGHT_ENTITY_CARD;
                break;
            }
            case 26: {
                type = LoveCardType.BIG_NUMBER_CARD;
                break;
            }
        }
        // A failed construction is logged and null is returned to RecyclerView.
        LovelaceGroupViewHolder viewHolder = null;
        try {
            viewHolder = createViewHolder(type, LayoutInflater.from(context), parent);
        } catch (Exception e) {
            Log.e(TAG, "onCreateViewHolder: exception = " + e.toString());
        }
        // Only holders that have a nested list get the shared pool. A holder without one is
        // returned as is.
        if (viewHolder != null &&
                viewHolder.childRecycler != null) {
            viewHolder.childRecycler.setRecycledViewPool(recycledViewPool);
        } else if (viewHolder == null) {
            Log.e(TAG, "onCreateViewHolder: null holder");
        }
        return viewHolder;
    }

    /**
     * Binds the card entity first, then feeds the nested adapter and sets title visibility. Any
     * exception in these steps is logged and the holder is left as far as it got.
     */
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        try {
            // A null card entity is logged and the holder is returned unbound.
            Entity cardEntity = entities.get(position).first;
            if (cardEntity == null) {
                Log.e(TAG, "onBindViewHolder: null card entity");
                return;
            }

            if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "onBindViewHolder: position = " + position + " cardEntity = " + cardEntity.toString() + " attributes = " + cardEntity.attributes.toString());
            }
            holder.bind(entities.get(position).first);
            // The card holder is marked non-recyclable, so RecyclerView will not put it in its
            // pool to reuse for another card position.
            holder.setIsRecyclable(false);
            if (holder instanceof LovelaceGroupViewHolder) {
                LovelaceGroupViewHolder groupHolder = (LovelaceGroupViewHolder) holder;
                // "entities" stays the value only if reading the attribute throws. A missing
                // attribute gives null, which updateChildren treats the same as "entities".
                String cardType = "entities";
                try {
                    cardType = (String) entities.get(position).first.attributes.get("lovelace_card_type");
                } catch (Exception e) {
                    Log.e(TAG, "onBindViewHolder: failed to retrieve card type = " + e.toString());
                }
                if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: cardType = " + cardType);
                // The child list from the pair goes to the holder's own ChildViewAdapter together
                // with the card type, which chooses the child layout and orientation.
                if (groupHolder.adapter != null) {
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: have adapter");
                    groupHolder.adapter.updateChildren(groupHolder.childRecycler, entities.get(position).second, cardType);
                } else {
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: do not have adapter");
                }
                // Visibility is decided from the text the bind call above has just set, so bind
                // must run first. An empty title and the exact title "Dark Sky" are always hidden.
                // Any other title follows mShowGroupName.
                if (groupHolder.name != null) {
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: have name textview");
                    if (TextUtils.isEmpty(groupHolder.name.getText())) {
                        groupHolder.name.setVisibility(View.GONE);
                    } else if ("Dark Sky".equals(groupHolder.name.getText().toString())) {
                        groupHolder.name.setVisibility(View.GONE);
                    } else {
                        groupHolder.name.setVisibility(mShowGroupName ? View.VISIBLE : View.GONE);
                    }
                } else {
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onBindViewHolder: do have name textview");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onBindViewHolder: exception = " + e.toString());
        }
    }

    /**
     * Maps the card type string to a LoveCardType ordinal. For example, "custom:roku-card" gives
     * 22, and case 22 in onCreateViewHolder rebuilds ROKU_CARD. An unknown string such as "button"
     * gives UNSUPPORTED, ordinal 21.
     */
    @Override
    public int getItemViewType(int position) {
        String card_type = "";
        try {
            card_type = (String) entities.get(position).first.attributes.get("lovelace_card_type");
        } catch (Exception e) {
            Log.e(TAG, "getItemViewType: exception = " + e.toString());
        }
        // card_type stays "" when the lookup throws, and a null from the attribute map is treated
        // as "" by this switch.
        switch (card_type == null ? "" : card_type) {
            case "entities": // lovelace group
                return LoveCardType.DEFAULT.ordinal();
            case "glance":
                return LoveCardType.GLANCE.ordinal();
            case "picture-glance":
                return LoveCardType.PICTURE_GLANCE.ordinal();
            case "picture-entity":
                return LoveCardType.PICTURE_ENTITY.ordinal();
            case "markdown":
                return LoveCardType.MARKDOWN.ordinal();
            case "gauge":
                return LoveCardType.GAUGE.ordinal();
            case "iframe":
                return LoveCardType.IFRAME.ordinal();
            // "media-control" has its own ordinal, but that constant uses the same layout and
            // holder class as DEFAULT.
            case "media-control":
                return LoveCardType.MEDIA_CONTROL.ordinal();
            case "alarm-panel":
                return LoveCardType.ALARM_PANEL.ordinal();
            case "light":
                return LoveCardType.LIGHT_PANEL.ordinal();
            case "entity-button":
                return LoveCardType.ENTITY_BUTTON.ordinal();
            case "shopping-list":
                return LoveCardType.SHOPPING_LIST.ordinal();
            case "horizontal-stack":
                return LoveCardType.HORIZONTAL_STACK.ordinal();
            case "thermostat":
                return LoveCardType.THERMOSTAT.ordinal();
            case "sensor":
                return LoveCardType.SENSOR.ordinal();
            case "conditional":
                return LoveCardType.CONDITIONAL.ordinal();
            case "plant-status":
                return LoveCardType.PLANT_STATUS.ordinal();
            case "picture-elements":
                return LoveCardType.PICTURE_ELEMENTS.ordinal();
            case "weather-forecast":
                return LoveCardType.WEATHER_FORECAST.ordinal();
            case "picture":
                return LoveCardType.PICTURE.ordinal();
            case "map":
                return LoveCardType.MAP.ordinal();
            case "custom:roku-card":
                return LoveCardType.ROKU_CARD.ordinal();
            case "history-graph":
                return LoveCardType.HISTORY_GRAPH.ordinal();
            case "custom:xiaomi-vacuum-card":
                return LoveCardType.XIAOMI_VACUUM.ordinal();
            case "custom:light-entity-card":
                return LoveCardType.LIGHT_ENTITY_CARD.ordinal();
            case "custom:bignumber-card":
                return LoveCardType.BIG_NUMBER_CARD.ordinal();
            // Unknown, empty or unreadable card types all land on the unsupported card rather than
            // failing.
            default:
                return LoveCardType.UNSUPPORTED.ordinal();
        }
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    /**
     * Passes this adapter's card list, the entity map and the config to HassUtils for one section,
     * then redraws every card. An exception from the extraction reaches the caller, and no refresh
     * happens.
     */
    public void updateEntities(int index, Map<String, Entity> entityMap, JSONObject data) {
        HassUtils.extractLovelaceGroups(context, index, entityMap, entities, data);
        notifyDataSetChanged();
    }

    /**
     * Same as the overload above, but extraction errors are logged and the list is redrawn anyway,
     * with whatever the list holds after the failure.
     */
    public void updateEntities(JSONObject data, Map<String, Entity> entityMap) {
        try {
            HassUtils.extractLovelaceEntities(context, data, entityMap, entities, null, null);
        } catch (Exception e) {
            Log.e(TAG, "LVLC: extractGroups: exception = " + e.toString());
        }
        notifyDataSetChanged();
    }

    public void onEntityUpdated(Entity ent) {
    }

    /**
     * Same count as getItemCount, for callers outside RecyclerView.
     */
    public int getNumberOfCards() {
        return entities.size();
    }

    /**
     * Pairs each card type with its layout and holder class. Declaration order matters: ordinal()
     * is the view type, and onCreateViewHolder matches it by number. Some types share resources:
     * MEDIA_CONTROL uses exactly what DEFAULT uses, and PLANT_STATUS reuses the glance layout with
     * its own holder.
     */
    private enum LoveCardType {
        DEFAULT(R.layout.view_group, LovelaceGroupViewHolder.class),
        GLANCE(R.layout.lovelace_glance_view, LovelaceGlanceViewHolder.class),
        PICTURE_GLANCE(R.layout.picture_glance_view_group, PictureGlanceViewHolder.class),
        PICTURE_ENTITY(R.layout.picture_entity_view_group, PictureEntityViewHolder.class),
        MARKDOWN(R.layout.markdown_view_group, MarkdownViewHolder.class),
        GAUGE(R.layout.gauge_view_group, LovelaceGaugeViewHolder.class),
        IFRAME(R.layout.iframe_view_group, LovelaceIFrameViewHolder.class),
        MEDIA_CONTROL(R.layout.view_group, LovelaceGroupViewHolder.class),
        ALARM_PANEL(R.layout.lovelace_view_alarm_card, LovelaceAlarmPanelHolder.class),
        LIGHT_PANEL(R.layout.lovelace_view_light_card, LovelaceLightPanelHolder.class),
        SHOPPING_LIST(R.layout.shopping_list_view_group, ShoppingListViewHolder.class),
        ENTITY_BUTTON(R.layout.lovelace_view_entity_button_card, LovelaceEntityButtonHolder.class),
        HORIZONTAL_STACK(R.layout.lovelace_view_horizontal_stack, HorizontalStackViewHolder.class),
        SENSOR(R.layout.lovelace_view_sensor, LovelaceSensorPanelHolder.class),
        THERMOSTAT(R.layout.lovelace_view_thermostat_card, LovelaceThermostatHolder.class),
        CONDITIONAL(R.layout.lovelace_view_conditional_card, ConditionalViewHolder.class),
        PLANT_STATUS(R.layout.lovelace_glance_view, LovelacePictureStatusViewHolder.class),
        PICTURE_ELEMENTS(R.layout.lovelace_view_picture_elements, LovelacePictureElementsHolder.class),
        WEATHER_FORECAST(R.layout.lovelace_view_weather_forecast, LovelaceWeatherForecastHolder.class),
        PICTURE(R.layout.lovelace_view_picture_card, PictureCardViewHolder.class),
        MAP(R.layout.lovelace_view_map, LovelaceMapViewHolder.class),
        /**
         * Placed between MAP and ROKU_CARD, so it takes ordinal 21. The numbers of the custom
         * cards after it depend on this position.
         */
        UNSUPPORTED(R.layout.lovelace_view_unsupported, LovelaceUnsupportedViewHolder.class),
        ROKU_CARD(R.layout.lovelace_view_roku_card, LovelaceRokuCardViewHolder.class),
        HISTORY_GRAPH(R.layout.lovelace_view_history_graph, LovelaceHistoryGraphHolder.class),
        XIAOMI_VACUUM(R.layout.lovelace_view_xiaomi_vacuum_card, LovelaceXiaomiVacuumViewHolder.class),
        LIGHT_ENTITY_CARD(R.layout.lovelace_light_entity_card, LightEntityCardHolder.class),
        BIG_NUMBER_CARD(R.layout.lovelace_view_bignumber_card, BigNumberCardHolder.class);

        /**
         * Layout inflated by createViewHolder for this card type.
         */
        public final int layoutRes;
        /**
         * Must have a public (View) constructor for the reflective creation.
         */
        public final Class<? extends BaseViewHolder> viewHolderClass;

        LoveCardType(int l, Class<? extends BaseViewHolder> c) {
            layoutRes = l;
            viewHolderClass = c;
        }
    }

    /**
     * Adapter for the entity rows inside one card. One parent type applies to the whole adapter,
     * so every child in a card uses the same holder family. Within the "entities" style, each
     * child's EntityType picks its row.
     */
    public static class ChildViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
        private static final String TAG = Utils.makeTAG(ChildViewAdapter.class);
        /**
         * Holds the same Entity objects as the card's child list, not copies. addAll copies
         * references, so the updates made in onBindViewHolder change the parent adapter's entities
         * too.
         */
        private List<Entity> children = new ArrayList<>();
        /**
         * Only "entities", "glance", "plant-status" and "picture-glance" survive updateChildren.
         * Any other value is replaced with "entities".
         */
        private String mParentType = "entities";

        /**
         * Replaces the children and sets the parent type, then refreshes. Because the clear runs
         * first, a null list throws after the old children are already gone.
         */
        void updateChildren(RecyclerView recyclerView, List<Entity> entities, String parentType) {
            if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateChildren: parentType = " + parentType);
            children.clear();
            children.addAll(entities);
            // A null or empty type becomes "entities". For example, a card with no type attribute
            // shows standard entity rows.
            if (!TextUtils.isEmpty(parentType)) {
                mParentType = parentType;
            } else {
                mParentType = "entities";
            }
            // Only the two picture/plant styles change the layout manager, to a horizontal
            // LinearLayoutManager. "entities" and "glance" keep whatever layout manager the
            // recycler already has.
            switch (mParentType) {
                case "entities":
                case "glance":
                    break;
                case "plant-status":
                case "picture-glance": {
                    recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false));
                    break;
                }
                // Unknown parent types are shown as standard entity rows.
                default: {
                    mParentType = "entities";
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * In "entities" mode the view type is an EntityType ordinal and goes to
         * createEntityViewHolder. An ordinal outside EntityType.values() throws, is logged, and
         * null is returned. Other modes ignore the view type and use one holder per parent type.
         */
        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onCreateViewHolder: viewType = " + viewType + " parentType = " + mParentType);
            if ("entities".equals(mParentType)) {
                try {
                    return createEntityViewHolder(EntityType.values()[viewType], LayoutInflater.from(parent.getContext()), parent);
                } catch (Exception e) {
                    Log.e(TAG, "onCreateViewHolder: exception = " + e.toString());
                }
            } else {
                // Both picture styles use the same picture-glance layout with GlanceViewHolder.
                // "plant-status" has its own layout and holder, and "glance" and anything else get
                // the plain glance row.
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View v = null;
                LovelaceGroupViewHolder holder = null;
                switch (mParentType) {
                    case "picture-glance": {
                        v = inflater.inflate(R.layout.lovelace_view_picture_glance, parent, false);
                        try {
                            holder = new GlanceViewHolder(v);
                        } catch (Exception e) {
                            Log.e(TAG, "onCreateViewHolder: exception = " + e.toString());
                        }
                        break;
                    }

                    case "picture-entity": {
                        v = inflater.inflate(R.layout.lovelace_view_picture_glance, parent, false);
                        try {
                            holder = new GlanceViewHolder(v);
                        } catch (Exception e) {
                            Log.e(TAG, "onCreateViewHolder: exception = " + e.toString());
                        }
                        break;
                    }

                    case "plant-status": {
                        v = inflater.inflate(R.layout.lovelace_view_plant_item, parent, false);
                        try {
                            holder = new PlantViewHolder(v);
                        } catch (Exception e) {
                            Log.e(TAG, "onCreateViewHolder: exception = " + e.toString());
                        }
                        break;
                    }

                    case "glance":
                    default: {
                        v = inflater.inflate(R.layout.lovelace_view_glance, parent, false);
                        try {
                            holder = new GlanceViewHolder(v);
                        } catch (Exception e) {
                            Log.e(TAG, "onCreateViewHolder: exception = " + e.toString());
                        }
                        break;
                    }
                }
                // A null holder is logged with the parent type and view type and then returned as
                // is.
                if (holder == null) {
                    Log.e(TAG, "onCreateViewHolder: " + mParentType + " viewtype = " + viewType);
                }
                return holder;
            }
            return null;
        }

        /**
         * Refreshes the configured child from the live entity of the same id before binding. If
         * ServiceClient has no instance or no such entity, the child is bound with the values it
         * already has.
         */
        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            try {
                Entity ent = children.get(position);

                // getInstance(null) is called twice, once as a guard and once for the lookup.
                Entity serverEntity = null;
                if (ServiceClient.getInstance(null) != null)
                    serverEntity = ServiceClient.getInstance(null).getEntityById(ent.id);

                if (ent != null && serverEntity != null) {
                    ent.updateState(serverEntity.getCurrentState());
                    // Timestamps are copied only when the server value is non-empty, so a blank
                    // value never wipes out a known one.
                    if (!TextUtils.isEmpty(serverEntity.last_changed)) {
                        ent.last_changed = serverEntity.last_changed;
                    }
                    if (!TextUtils.isEmpty(serverEntity.last_updated)) {
                        ent.last_updated = serverEntity.last_updated;
                    }
                    ent.applyType();
                    // These flags are read before the merge, so they reflect only what the card
                    // config set on the child.
                    boolean hasLN = ent.attributes.has("lovelace_name");
                    boolean hasLI = ent.attributes.has("lovelace_icon");

                    try {
                        if (serverEntity.attributes != null) {
                            JSONObject json = serverEntity.attributes.toStockJson();
                            if (json != null) {
                                Iterator<String> iter = json.keys();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    try {
                                        // Server attributes overwrite the child's attributes key
                                        // by key, with two exceptions: "icon" is skipped when the
                                        // card sets "lovelace_icon", and "friendly_name"/"name"
                                        // are skipped when it sets "lovelace_name". A
                                        // JSONException on one key is printed and the loop moves
                                        // on to the next key.
                                        if ((hasLI && "icon".equals(key)) || (hasLN && ("friendly_name".equals(key) || "name".equals(key)))) {
                                            // we use lovelace names and icons instead of stock ones
                                        } else {
                                            Object value = json.get(key);
                                            ent.attributes.put(key, value);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                    // Runs after the merge, so it sees the final icon-related attributes.
                    HassUtils.applyDefaultIcon(ent);
                }

                // Reached even when no live entity was found, so the configured values are still
                // shown.
                holder.bind(ent);
                holder.setIsRecyclable(false);

            } catch (Exception e) {
                Log.e(TAG, "onBindViewHolder: exception = " + e.toString());
            }
        }

        /**
         * Uses the child's EntityType ordinal as the view type. In "entities" mode,
         * onCreateViewHolder turns it back with EntityType.values().
         */
        @Override
        public int getItemViewType(int position) {
            Log.e(TAG, "getItemViewType: = " + children.get(position).toString());
            return children.get(position).type.ordinal();
        }

        @Override
        public int getItemCount() {
            return children.size();
        }

        @Override
        public void onViewAttachedToWindow(@NonNull BaseViewHolder holder) {
            if (holder != null) {
                holder.onViewAttached();
            }
        }

        /**
         * Only forwards the detach event. Child holders have no nested list to clear.
         */
        @Override
        public void onViewDetachedFromWindow(@NonNull BaseViewHolder holder) {
            if (holder != null) {
                holder.onViewDetached();
            }
        }
    }
}

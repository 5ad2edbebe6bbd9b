/*
 * Displays a sensor panel card for one child entity named by the card's "entity" attribute: its
 * name, current value, unit, icon and a line chart of its history. updateViews resolves and caches
 * the child, then fills the text fields, with card settings taking priority over the child's own
 * attributes. It then requests history and loads the icon. onEntityUpdated swaps in the fresh
 * child and reruns updateViews. The history result is posted to the main looper before the chart
 * is built, and once built the chart is not requested again.
 */
package com.zenmedor.ariela.view.lovelace;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LovelaceSensorPanelHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(LovelaceSensorPanelHolder.class);
    private TextView mName;
    private TextView mValueTextView, mUnitTextView;
    /**
     * Cached child entity; it is looked up in updateViews while unset and afterwards replaced only
     * by onEntityUpdated.
     */
    private Entity mChildEntity;
    private RelativeLayout mChartLayout;
    private LineChart mChart;
    /**
     * Set after the chart is first populated; later updateViews calls then skip the history
     * request.
     */
    private boolean mChartWasShown;

    private static final String LINE_TEXT = "line";

    public LovelaceSensorPanelHolder(View itemView) {
        super(itemView);

        mName = itemView.findViewById(R.id.name);
        mValueTextView = itemView.findViewById(R.id.valueTextView);
        mUnitTextView = itemView.findViewById(R.id.unitTextView);
        mChartLayout = itemView.findViewById(R.id.chartLayout);
        mChart = itemView.findViewById(R.id.chart1);

        RelativeLayout mainLayout = itemView.findViewById(R.id.mainContent);
        // Tapping the panel does nothing until the child entity has been resolved.
        mainLayout.setOnClickListener(v -> {
            if (mChildEntity == null) return;
            new AdvEntityInfoDialog(mChildEntity, mContext).show();
        });
    }

    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called" );
        try {
            // The lookup runs only while nothing is cached; a missing "entity" attribute or an
            // unknown id leaves it null, and the method stops at the next check.
            if (mChildEntity == null){
                String entityChild = (String) entity.attributes.get("entity");
                mChildEntity = ServiceClient.getInstance(mContext).getEntities().get(entityChild);
            }
        }catch (Exception e){
            Log.e(TAG, "updateViews: exception = " + e.toString() );
        }

        if (mChildEntity == null){
            Log.e(TAG, "updateViews: null child alarm" );
            return;
        }

        // A non-empty card "name" wins; otherwise the child's friendly name is used.
        if (mName != null){
            String name = "";
            if (entity.attributes.has("name")){
                name = entity.attributes.getString("name");
            }
            if (TextUtils.isEmpty(name)){
                name = mChildEntity.getFriendlyName();
            }
            mName.setText(name);
        }
        if (mValueTextView != null){
            mValueTextView.setText(mChildEntity.getCurrentState());
        }
        if (mUnitTextView != null){
            String unit = "";
            if (entity.attributes.has("unit")){
                unit = entity.attributes.getString("unit");
            }
            // The unit follows the same priority: the card's "unit" first, then the child's
            // unit_of_measurement, else an empty label.
            if (TextUtils.isEmpty(unit) && mChildEntity.attributes.has("unit_of_measurement")){
                unit = mChildEntity.attributes.getString("unit_of_measurement");
            }
            mUnitTextView.setText(unit);
        }

        // History is requested only when "graph" is absent or exactly "line"; any other value
        // leaves the chart layout as it was.
        if (entity.attributes.has("graph")){
            String graphString = entity.attributes.getString("graph");
            if (LINE_TEXT.equals(graphString)){
                retrieveEntityHistory();
            }
        }else{
            //Enforcing chart
            retrieveEntityHistory();
        }

        if (logo != null) {

            // applyDefaultIcon runs first, so a card-level icon written into the child's
            // attributes next takes precedence; a card icon equal to
            // "mdi:google-circles-communities" is not copied.
            HassUtils.applyDefaultIcon(mChildEntity);
            if (entity.attributes.has("icon") && !"mdi:google-circles-communities".equals(entity.attributes.get("icon"))){
                mChildEntity.attributes.put("icon", entity.attributes.getString("icon"));
            }

            try {
                ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mChildEntity, image -> {
                    logo.setImageDrawable(image);

                    updateColor();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The tint follows the icon: a non-default icon has its filter cleared, while a default icon
     * gets the on or off theme tint depending on whether the state equals the on-state.
     */
    private void updateColor(){
        if (mChildEntity == null) return;
        boolean isOn = mChildEntity.getCurrentState().equals(HassUtils.getOnState(mChildEntity, true));

        if (!mChildEntity.hasDefaultIcon()) {
            logo.setColorFilter(null);

        } else if (!isOn) {
            logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_off)));
        } else {
            logo.setColorFilter(Utils.getColorFilter(Utils.getThemeColor(mContext, R.attr.sensor_tint_on)));
        }
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if (entity == null){
            Log.e(TAG, "onEntityUpdated: null entity" );
            return;
        }
        if (entity_updated == null){
            Log.e(TAG, "onEntityUpdated: null entity_updated" );
            return;
        }

        // Matching uses the child id stored in the card's "entity" attribute; updates for any
        // other entity are ignored.
        String entityId = (String) entity.attributes.get("entity");
        if (TextUtils.equals(entityId, entity_updated.id)){
            mChildEntity = entity_updated;
            if (mChildEntity != null) updateViews();
        }
    }

    /**
     * The result callback posts to the main looper because processChartArray changes views.
     */
    private void retrieveEntityHistory(){
        if (mChartWasShown) return;

        com.zenmedor.arielacore.common.Utils.retrieveEntityHistory(mContext, mChildEntity,
                historyArray -> new Handler(Looper.getMainLooper()).post(() -> {
                    processChartArray(historyArray);
                }));
    }

    private void processChartArray(JSONArray historyArray){
        Log.e(TAG, "processChartArray: size = " + historyArray.length() );

        ArrayList<Entry> entries = new ArrayList<>();

        int index = 0;
        // States that do not parse as numbers are skipped without advancing index, so the x values
        // stay consecutive. For example, "20.5", "unknown", "21" give (0, 20.5) and (1, 21), and
        // the duplicate appended below adds another (1, 21).
        for (int i = 0; i < historyArray.length(); i++){
            try {
                JSONObject eventJson = historyArray.getJSONObject(i);

                try{
                    Entry entry = new Entry(index, Float.valueOf(eventJson.getString("state")));
                    entries.add(entry);
                    index++;

                }catch (Exception e1) {
                    Log.e(TAG, "processChartArray: exception 1 = " + e1.toString());
                }
            }catch (Exception e){
                Log.e(TAG, "processChartArray: exception = " + e.toString() );
            }
        }

        //Adding last value twice to ensure that the chart will occupy the entire view
        if (!entries.isEmpty()) entries.add(entries.get(entries.size() -1));


        // A cubic line with no circles, values or fill, colored with the off tint.
        LineDataSet set = new LineDataSet(entries, "");
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(Utils.getThemeColor(mContext, R.attr.sensor_tint_off));
        set.setDrawCircles(false);
        set.setLineWidth(4f);
        set.setCircleRadius(3f);
        set.setFillAlpha(100);
        set.setDrawFilled(false);
        set.setDrawCircleHole(false);
        set.setDrawValues(false);
        set.setDrawVerticalHighlightIndicator(false);
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        // Fill would go down to the left axis minimum, but filling is turned off above.
        set.setFillFormatter((dataSet, dataProvider) -> mChart.getAxisLeft().getAxisMinimum());
        set.setFillColor(Utils.getThemeColor(mContext, R.attr.sensor_tint_off));

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);

        LineData data = new LineData(dataSets);

        mChart.setData(data);


        mChart.getXAxis().setDrawAxisLine(false);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setDrawGridLinesBehindData(false);
        mChart.getXAxis().setDrawLabels(false);
        mChart.getXAxis().setAvoidFirstLastClipping(false);

        mChart.getAxisLeft().setDrawLabels(false);
        mChart.getAxisLeft().setDrawGridLines(false);
        mChart.getAxisLeft().setDrawGridLinesBehindData(false);

        mChart.getAxisRight().setDrawLabels(false);
        mChart.getAxisRight().setDrawGridLines(false);
        mChart.getAxisRight().setDrawGridLinesBehindData(false);

        mChart.getAxis(YAxis.AxisDependency.LEFT).setDrawGridLinesBehindData(false);
        mChart.getAxis(YAxis.AxisDependency.LEFT).setDrawGridLines(false);
        mChart.getAxis(YAxis.AxisDependency.RIGHT).setDrawGridLinesBehindData(false);
        mChart.getAxis(YAxis.AxisDependency.RIGHT).setDrawGridLines(false);


        // Axes, grid, markers, borders, legend and description are all turned off, leaving only
        // the curve, and the chart view itself is disabled.
        mChart.getAxisLeft().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);
        mChart.getXAxis().setEnabled(false);

        mChart.setDrawGridBackground(false);
        mChart.setDrawMarkers(false);
        mChart.setDrawBorders(false);

        mChart.setEnabled(false);

        mChart.getLegend().setEnabled(false);

        mChart.getDescription().setEnabled(false);

        // The layout is made visible here even when no numeric state was found and the data set is
        // empty.
        mChartLayout.setVisibility(View.VISIBLE);

        // Set only at the end, so a history request that never calls back leaves the flag false
        // and the next updateViews asks again.
        mChartWasShown = true;
    }
}

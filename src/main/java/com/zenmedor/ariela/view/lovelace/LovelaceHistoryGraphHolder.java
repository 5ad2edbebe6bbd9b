/*
 * Draws a history line chart for the entities a card lists. On each bind, updateViews resolves the
 * card's entities, clears the data sets and requests each entity's history with its own color. The
 * answers are posted to the main thread, where processChartArray turns each into a line data set.
 * It adds that set to the shared list and redraws the chart with every set received so far. Lines
 * therefore appear one by one, in whatever order the responses arrive.
 */
package com.zenmedor.ariela.view.lovelace;

import android.graphics.Color;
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
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.results.Entity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LovelaceHistoryGraphHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(LovelaceHistoryGraphHolder.class);
    /**
     * Line colors are handed out in order and wrap after six, so a seventh entity is blue again.
     */
    private static final int[] COLORS = {Color.BLUE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.MAGENTA};

    private ArrayList<Entity> mEntities = new ArrayList<>();
    /**
     * Data sets drawn together in one chart. The asynchronous callbacks fill it, and each bind
     * clears it first.
     */
    ArrayList<ILineDataSet> mDataSets = new ArrayList<>();

    private TextView mName;
    private LineChart mChart;
    private RelativeLayout mChartLayout;

    public LovelaceHistoryGraphHolder(View itemView) {
        super(itemView);
        mName = itemView.findViewById(R.id.name);
        mChart = itemView.findViewById(R.id.chart1);
        mChartLayout = itemView.findViewById(R.id.chartLayout);
    }

    @Override
    protected void updateViews() {
        if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called");
        // The name view is hidden when the card has no friendly name.
        if(mName != null) {
            mName.setText(entity.getFriendlyName());
            mName.setVisibility(TextUtils.isEmpty(entity.getFriendlyName()) ? View.GONE : View.VISIBLE);
        }
        // Card entities are resolved again on each bind, as the holder may be bound to another card.
        mEntities.clear();
        mEntities.addAll(HassUtils.getEntitiesFromCard(mClient.getEntities(), entity.attributes.toStockJson()));
        if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: entities size = " + mEntities.size());
        mDataSets.clear();
        if(!mEntities.isEmpty()) {
            int colIndex=0;
            for (int i=0;i<mEntities.size();i++) {
                // colIndex cycles 0..5 alongside i, so entity i gets COLORS[i % 6].
                retrieveEntityHistory(mEntities.get(i), COLORS[colIndex]);
                colIndex++;
                if(colIndex>=COLORS.length) colIndex=0;
            }
        }
    }

    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if(entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }
        if(entity_updated == null) {
            Log.e(TAG, "onEntityUpdated: null entity_updated");
            return;
        }

    }

    private void retrieveEntityHistory(Entity entity, int color) {
        // The history callback is posted to the main looper because processChartArray changes the
        // chart and other views.
        com.zenmedor.arielacore.common.Utils.retrieveEntityHistory(mContext, entity, response -> new Handler(Looper.getMainLooper()).post(() -> processChartArray(entity,response, color)));
    }

    private void processChartArray(Entity entity, JSONArray response, int color) {
        Log.e(TAG, "processChartArray: size = " + response.length());
        ArrayList<Entry> lineEntries = new ArrayList<>();
        // inc counts only states that parse as floats, so x values stay consecutive: states "5",
        // "unavailable", "7" give points at x=0 and x=1.
        int inc = 0;
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject jsonObject = response.getJSONObject(i);
                try {
                    Entry lineEntry = new Entry(inc, Float.valueOf(jsonObject.getString("state")));
                    inc++;
                    lineEntries.add(lineEntry);
                } catch (Exception e) {
                    Log.e(TAG, "processChartArray: exception 1 = " + e.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, "processChartArray: exception = " + e.toString());
            }
        }
        // The last point is appended again, so three parsed points give four entries, the final
        // two at the same x and y. An empty history stays empty.
        if (!lineEntries.isEmpty()) {
            lineEntries.add(lineEntries.get(lineEntries.size() - 1));
        }
        LineDataSet lineDataSet = new LineDataSet(lineEntries, entity.getFriendlyName());
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineDataSet.setColor(color);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setLineWidth(4);
        lineDataSet.setCircleRadius(3);
        lineDataSet.setFillAlpha(100);
        lineDataSet.setDrawFilled(false);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawVerticalHighlightIndicator(false);
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        // When filling is on, the fill reaches down to the left axis minimum rather than zero;
        // filling is switched off above.
        lineDataSet.setFillFormatter((dataSet, dataProvider) -> mChart.getAxisLeft().getAxisMinimum());
        lineDataSet.setFillColor(color);

        mDataSets.add(lineDataSet);

        // LineData is rebuilt from all sets received so far, so each response redraws every line,
        // not just its own.
        LineData lineData = new LineData(mDataSets);

        mChart.setData(lineData);

        mChart.getAxisLeft().setEnabled(true);
        mChart.getAxisRight().setEnabled(true);
        mChart.getXAxis().setEnabled(true);
        mChart.setDrawGridBackground(false);
        mChart.setDrawMarkers(true);
        mChart.setDrawBorders(true);
        mChart.setEnabled(false);
        mChart.getLegend().setEnabled(true);
        mChart.getDescription().setEnabled(false);
        mChartLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Turns a timestamp with six fraction digits and a zone offset into "HH:mm a" text. An empty
     * or unparseable input gives an empty string.
     */
    private String formatChartTimestamp(String lastChanged) {
        if (TextUtils.isEmpty(lastChanged)) return "";
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZ");
            Date date = formatter.parse(lastChanged);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return new SimpleDateFormat("HH:mm a").format(calendar.getTime());
        } catch (Exception e) {
            Log.e(TAG, "formatChartTimestamp: exception = " + e.toString());
            return "";
        }
    }

}

package com.zenmedor.arielawear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J44, J45: the watch app and the phone's ArielaService in one process, joined by the wearable messages. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest extends HaTest {

    /** The rows the watch list shows, as name or "name: value". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView value = row.findViewById(R.id.textviewValue);
            rows.add(((TextView) row.findViewById(R.id.textViewName)).getText()
                    + (value.getVisibility() == View.VISIBLE ? ": " + value.getText() : ""));
        }
        return rows;
    }

    /** Starts the phone's service, then the watch app once the phone is connected; returns the watch's list. */
    public ListView startPhoneAndWatch() {
        ServiceClient client = bindService();
        waitFor("phone connected", () -> client.getAuthState() == 2);
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listView);
        waitFor("watch list", () -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void watchListsPhoneEntitiesByGroupAndTogglesASwitch() throws Exception {
        ha.putState("group.all_kitchen", "on", "{\"friendly_name\":\"Kitchen\",\"entity_id\":[\"switch.coffee_maker\"]}");
        ListView list = startPhoneAndWatch();
        assertEquals(List.of("All Items", "Kitchen", "Sensors"), rows(list));

        list.performItemClick(null, 1, 0);
        assertEquals(List.of("Back", "Coffee Maker: off"), rows(list));

        list.performItemClick(null, 1, 0);
        AdvEntityInfoDialog dialog = (AdvEntityInfoDialog) ShadowDialog.getLatestDialog();
        assertEquals("Coffee Maker", ((TextView) dialog.findViewById(R.id.entityName)).getText());
        dialog.findViewById(R.id.state_switch).performClick();
        waitFor("switch on at the server", () -> "on".equals(ha.getState("switch.coffee_maker").optString("state")));
        assertTrue(ha.serviceCalls.toString().contains("turn_on"));
    }
}

// Stands in for the watch host (Wear OS, under Robolectric) for a person to try: starts the Home Assistant stand-in
// with the sample data, connects the phone's ArielaService to it, then launches the watch's MainActivity in the same
// process and prints what the watch shows. Run: mvn -B -o -q test -Dtest=WatchStart -Dsurefire.failIfNoSpecifiedTests=false
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.arielawear.WatchTest;
import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchStart extends HaTest {

    @Test
    public void start() {
        java.util.logging.Logger.getLogger("okhttp3.mockwebserver.MockWebServer").setLevel(java.util.logging.Level.WARNING);
        ServiceClient client = bindService();
        waitFor("phone connected", () -> client.getAuthState() == 2);
        // the phone's addons are up (its notification is shown) before the watch marks the DB as a wear build
        waitFor("phone notification", () -> shadowOf(service.get()).getLastForegroundNotification() != null);
        System.out.println("Home Assistant stand-in: " + ha.url() + "\nWatch:");
        ListView list = WatchTest.startWatch();
        WatchTest.rows(list).forEach(row -> System.out.println("  " + row));
        list.performItemClick(null, WatchTest.rows(list).indexOf("All Items"), 0);
        System.out.println("Watch, All Items:");
        WatchTest.rows(list).forEach(row -> System.out.println("  " + row));
    }
}

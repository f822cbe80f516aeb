/*
 * Checks PlayBillingBridge and GameHost on a host with no Play services, no game service and no
 * thermal forecast. Billing answers through its callback with unpaid, busy or pending results, and
 * the device queries return either the shadowed thermal status or their unsupported values.
 */
package com.torsatro.gamehost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

import com.torsatro.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameHostTest {
    @Test
    public void billingAnswersUnpaidThroughTheCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> answers = new HashMap<>();
        PlayBillingBridge.init(activity, new PlayBillingCallback() {
            @Override
            public void onResult(String jsonId, String resultJson) {
                answers.put(jsonId, resultJson);
            }

            @Override
            public void onUpdated() {
                answers.put("updated", "");
            }
        });
        PlayBillingBridge.owned("owned");
        PlayBillingBridge.prices("prices", new String[] {"premium"});
        // Two buys in a row: the second is expected to answer busy because the first is still
        // open, and the first to answer pending.
        PlayBillingBridge.buy("first", activity, "premium", "account", "profile", "$0.99");
        PlayBillingBridge.buy("second", activity, "premium", "account", "profile", "$0.99");
        PlayBillingBridge.abandon();
        // Waits for four answers: owned, prices and both buys; an onUpdated call would add a fifth
        // key, which the size check below rules out.
        Screens.await(() -> answers.size() == 4);
        // Gives any late callback time to arrive before the size is checked.
        Screens.settle();

        assertEquals("{\"ok\":false}", answers.get("owned"));
        assertEquals("{\"ok\":false}", answers.get("prices"));
        assertEquals("{\"status\":\"busy\"}", answers.get("second"));
        assertEquals("{\"status\":\"pending\"}", answers.get("first"));
        assertEquals(4, answers.size());
    }

    @Test
    public void gameHostReportsWhatTheDeviceOffers() {
        Context context = RuntimeEnvironment.getApplication();
        // getThermalStatus is expected to return the status set on the PowerManager shadow
        // unchanged.
        shadowOf(context.getSystemService(PowerManager.class))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, GameHost.getThermalStatus(context));
        // this host publishes no game service and no thermal forecast
        assertEquals(GameHost.GAME_MODE_UNSUPPORTED, GameHost.getGameMode(context));
        // With the unsupported mode passed in, setGameState returns false.
        assertFalse(GameHost.setGameState(context, true, GameHost.GAME_MODE_UNSUPPORTED));
        // JUnit's float assertEquals compares with Float.compare first, so NaN equals NaN here.
        assertEquals(Float.NaN, GameHost.getThermalHeadroom(context, 10), 0f);
    }
}

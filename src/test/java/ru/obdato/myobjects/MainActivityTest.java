/*
 * Checks that a launcher start builds a bridge holding the RealtorNative plugin, whose static
 * instance is that same plugin, and loads the bridge's app URL.
 */
package ru.obdato.myobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void launcherStartsBridgeWithPluginAndLoadsThePage() {
        MainActivity activity = start(launcher());
        Bridge bridge = activity.getBridge();
        assertSame(bridge, bridge.getPlugin("RealtorNative").getInstance().getBridge());
        assertSame(bridge.getPlugin("RealtorNative").getInstance(), RealtorNativePlugin.instance);
        assertEquals(bridge.getAppUrl(), page().getLastLoadedUrl());
    }
}

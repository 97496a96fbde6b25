package com.st.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.st.bluetooth.View.LightActivity;
import com.st.smartplug.R;

import org.junit.Test;

public class MainActivityTest extends AppRun {

    @Test
    public void scanListsTheBoardAndConnectOpensTheControlScreen() throws Exception {
        scan();
        assertEquals(1, deviceList().getAdapter().getItemCount());
        assertEquals("STEVAL-BLUEPLUG1", rowText(0, R.id.device_name));
        assertEquals("02:80:E1:00:34:12", rowText(0, R.id.device_address));

        connect(0);
        assertEquals("02:80:E1:00:34:12    STEVAL-BLUEPLUG1", toast());
        idle(2);
        assertEquals("Service Supported !", toast());
        Intent next = shadowOf(application).getNextStartedActivity();
        assertEquals(LightActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bulb", next.getStringExtra("DeviceType"));
        assertTrue(next.getBooleanExtra("IsDeviceNew", false));
        assertEquals("02:80:E1:00:34:12", service.getLastConnectedDevice("ADDRESS"));
    }
}

package app.util;

import static org.junit.Assert.assertEquals;

import com.dordero.android.idriveonline.DeviceList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceListParserTest {

    /** A device list of two, each device ending with its isEmpty element, as the server sends it. */
    @Test
    public void eachDeviceKeepsOnlyItsOwnTexts() {
        new DeviceListParser(RuntimeEnvironment.getApplication()).parseRefresh("<tree message=\"SUCCESS\"><Devices>"
                + "<Device><Identifier>id1</Identifier><Name>Phone</Name><isEmpty>false</isEmpty></Device>"
                + "<Device><Identifier>id2</Identifier><Name>Tablet</Name><isEmpty>true</isEmpty></Device>"
                + "</Devices></tree>", true);
        assertEquals("id2", DeviceList.getAltDevices().get(1).get("Identifier"));
        assertEquals("Tablet", DeviceList.getAltDevices().get(1).get("Name"));
    }
}

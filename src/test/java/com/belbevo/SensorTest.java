package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Accelerometer values reach the GameZone after SET_SENSOR, at its rate, packed or raw, until it stops them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorTest
{
    @Test
    public void accelerometerReachesTheGameZone() throws Exception
    {
        try (Pad p = new Pad())
        {
            // The phone reports the value over -10 (as g): 0 is index 127 of 0..255, -0.98 index 74.
            p.s.exec("accel 0 9.8 0");
            p.gz.send("sensor 10");
            assertEquals("<< SEND_SENSOR count=1 sn=0 acc=(127,74,127) gyro=(32767,32767,32767) mr=(32767,32767,32767)",
                    p.next("<< SEND_SENSOR.*", 3000));
            int from = p.gz.lines.size();
            p.s.waitFor(2000);
            long sent = p.gz.lines.subList(from, p.gz.lines.size()).stream().filter(l -> l.startsWith("<< SEND_SENSOR ")).count();
            assertTrue("10 a second, got " + sent + " in 2 s", sent >= 12 && sent <= 28);

            // Past +-2.37 g the index stays at its end.
            p.s.exec("accel 30 -30 0");
            assertNotNull(p.next("<< SEND_SENSOR .* acc=\\(0,255,127\\)", 3000));
            p.gz.send("sensor 5 raw");
            assertNotNull(p.next("<< SEND_SENSOR_RAW .* acc=\\(-3.0,3.0,-0.0\\) gyro=\\(0.0,0.0,0.0\\)", 3000));

            p.gz.send("sensor 0");
            p.s.waitFor(1000);
            from = p.gz.lines.size();
            p.s.waitFor(1500);
            assertTrue(p.gz.lines.subList(from, p.gz.lines.size()).stream().noneMatch(l -> l.startsWith("<< SEND_SENSOR")));
        }
    }
}

/*
 * Launches the app cold, waits for the Guide and pages it to page 2. It then checks that Logo,
 * Guide and Root opened in that order and that only one screen is left on the stack; the screen is
 * printed for reading in the test output.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbevo.Stage.Guide;
import com.belbevo.Stage.Logo;
import com.belbevo.Stage.Root;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest
{
    @Test
    public void launchLeadsLogoGuideRoot() throws Exception
    {
        Start s = new Start();
        s.launch();
        s.waitFor(1500);
        assertEquals(Guide.class, s.top().getClass());
        s.exec("page guidePages 2");
        assertEquals(Arrays.asList(Logo.class, Guide.class, Root.class), s.opened);
        assertEquals(1, s.stack.size());
        String screen = s.screen();
        System.out.println(screen);
    }
}

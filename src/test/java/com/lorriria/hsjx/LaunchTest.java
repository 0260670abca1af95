package com.lorriria.hsjx;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void htmlModeHandsTheGameUrlToTheEngineBehindTheLoadingView() throws Exception {
        GameHost host = new GameHost("stubs/data/html").grantRuntimePermissions().launch();

        assertEquals(host.server.getBaseUrl() + "game/index.html", host.engine().getUrl());
        ViewGroup content = host.activity.findViewById(R.id.content);
        assertEquals(0, content.indexOfChild(host.engine().getRootFrameLayout()));
    }
}

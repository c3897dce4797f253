package com.zenlerel.audio;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void listsOpusFiles() throws Exception {
        long now = System.currentTimeMillis();
        TestSupport.audio("Recordings/a.opus", now);
        TestSupport.audio("Recordings/b.opus", now - 1000);
        MainActivity activity = TestSupport.start();
        ListView list = TestSupport.list(activity, 0);
        assertEquals(2, list.getAdapter().getCount());
    }
}

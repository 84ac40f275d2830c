/*
 * Checks the upload path through CloudScreens: after ann signs up and her program Dance is
 * uploaded as Party from My Uploads, the user program list shows exactly one row, titled Party.
 */
package com.braririo.android.microcoding_air.microcoding.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.TestHost;
import com.braririo.android.microcoding_air.microcoding.CloudScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadDetailPresenterTest {
    /**
     * Each test gets a fresh CloudScreens, started in setUp and stopped in tearDown.
     */
    private final CloudScreens screens = new CloudScreens();

    @Before
    public void setUp() throws Exception {
        screens.start();
    }

    @After
    public void tearDown() throws Exception {
        screens.stop();
    }

    @Test
    public void programFromMyProgramsIsUploadedAndListedInMyUploads() throws Exception {
        screens.signUp("ann", "Ann");
        screens.addMyProgram("Dance", "<xml>dance</xml>");
        screens.openMyUploads();
        screens.upload("Dance", "Party", "Moves to music");
        RecyclerView list = screens.view(R.id.rv_mc_platform_user_program);
        // Waits for the first row to be laid out before reading the count and title, since the
        // list fills after the upload returns.
        assertTrue(TestHost.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 5000));
        assertEquals(1, list.getAdapter().getItemCount());
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_program_info_1_title);
        assertEquals("Party", title.getText().toString());
    }
}

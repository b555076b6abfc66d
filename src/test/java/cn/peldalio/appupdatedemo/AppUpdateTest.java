package cn.peldalio.appupdatedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void startShowsTheAppAndBindsTheService() throws Exception {
        MainActivity activity = Host.start(false);

        String info = ((TextView) activity.findViewById(R.id.tv_info)).getText().toString();
        assertEquals("包名:cn.peldalio.appupdatedemo\n版本名：1.0\n版本：1\n", info);
        assertEquals("检查更新", ((Button) activity.findViewById(R.id.btn_check_update)).getText().toString());
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.m_progress_bar)).getProgress());
        assertTrue(activity.findViewById(R.id.tv_rate) instanceof TextView);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}

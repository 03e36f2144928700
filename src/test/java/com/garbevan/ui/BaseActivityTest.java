package com.garbevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garbevan.Config;
import com.garbevan.GarbevanError;
import com.garbevan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * An SDK screen on BaseActivity: the content it gives, its progress dialog, and a server error
 * whose body has no code.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** An SDK screen inherits its Config (as from BaseDashboardActivity): it is no game activity. */
    public abstract static class SdkScreen extends BaseActivity {
        @Override
        protected Config getGameConfig() {
            return null;
        }
    }

    public static class Screen extends SdkScreen {
    }

    @Test
    public void showsItsContentAndProgressAndTakesAnErrorWithoutACode() throws Exception {
        DashboardDriver.startMainActivity();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        screen.setGarbevanContent(R.layout.pn_update);
        assertNotNull(screen.findViewById(R.id.TextViewExtract));
        screen.showProgress(R.string.PN_UI_Connection_Fail);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        GarbevanError noCode = new GarbevanError(null, GarbevanError.HTTP_ERROR_FAILD, new JSONObject("{\"detail\":\"Broken\"}"));
        assertEquals(R.string.PN_UI_SERVERERROR_invalid_format_title, noCode.getErrorTitle());
        assertFalse(screen.openErrorView(noCode));
    }
}

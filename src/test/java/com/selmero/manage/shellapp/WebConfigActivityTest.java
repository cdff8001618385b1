/*
 * Robolectric tests for WebConfigActivity, which shows and saves the "url" and "debug_opened"
 * entries of the "web_config" preferences through an edit text, a switch and a confirm button. One
 * test seeds both values, checks they are shown, changes them and checks the stored strings and
 * the confirmation toast. The other starts with nothing stored and checks that a blank URL brings
 * a prompt toast and writes no url entry, while the switch state is still saved.
 */
package com.selmero.manage.shellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebConfigActivityTest {

    /**
     * Opens the same file and mode the activity uses, so the tests see exactly what it stored.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("web_config", Context.MODE_PRIVATE);
    }

    @Test
    public void showsSavedConfigAndSavesNewOne() {
        // The flag is stored as a string, which is why the checks read it back with getString.
        preferences().edit().putString("url", "http://old.example/").putString("debug_opened", "true").commit();
        WebConfigActivity activity = Robolectric.buildActivity(WebConfigActivity.class).setup().get();
        EditText url = activity.findViewById(R.id.url_config_edit);
        Switch debug = activity.findViewById(R.id.open_debug_switch);
        assertEquals("http://old.example/", url.getText().toString());
        assertTrue(debug.isChecked());

        url.setText("http://new.example/");
        debug.setChecked(false);
        activity.findViewById(R.id.config_confirm_btn).performClick();

        assertEquals("数据配置完成", ShadowToast.getTextOfLatestToast());
        assertEquals("http://new.example/", preferences().getString("url", null));
        assertEquals("false", preferences().getString("debug_opened", null));
    }

    @Test
    public void emptyUrlAsksForConfigAndStillSavesSwitch() {
        WebConfigActivity activity = Robolectric.buildActivity(WebConfigActivity.class).setup().get();
        Switch debug = activity.findViewById(R.id.open_debug_switch);
        // With nothing stored the switch starts unchecked.
        assertFalse(debug.isChecked());

        debug.setChecked(true);
        activity.findViewById(R.id.config_confirm_btn).performClick();

        assertEquals("请先输入相关配置之后，再进行提交", ShadowToast.getTextOfLatestToast());
        // contains is false, so a blank URL writes nothing, not even an empty string.
        assertFalse(preferences().contains("url"));
        assertEquals("true", preferences().getString("debug_opened", null));
    }
}

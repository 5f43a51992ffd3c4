package com.garsanix.vr_desktop.Applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsanix.GeckoView.MyGeckoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.touch.SettingsStore;

/** The settings opened from the launcher, driven through their page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsApplicationTest extends AppsTestBase {

    @Test
    public void showsStoredValuesAndStoresAndAppliesChanges() {
        SettingsStore.putFloat("Settings_General_CursorSpeed", 1.5f);
        SettingsStore.putBoolean("Should show connect input device dialog", false);
        send(lm.launcher.view.view, "Launch:com.garsanix.vr_desktop.Applications.SettingsApplication");
        MyGeckoView page = SettingsApplication.instance.view.view;

        send(page, "Settings started");
        assertTrue(scripts(page).contains("updateSetting('CursorSpeed: 1.5')"));
        assertTrue(scripts(page).contains("updateSetting('VR: false')"));

        send(page, "CursorSpeed: 2.5");
        assertEquals(2.5f, SettingsStore.getFloat("Settings_General_CursorSpeed", 1), 0);
        assertEquals(2.5f, lm.overlay.moveSpeed, 0);

        send(page, "Scale: 1");
        float scale = SettingsApplication.computeScale(lm.activity, 1);
        assertEquals(scale, SettingsStore.getFloat("Settings_General_Scale", 0), 0);
        assertEquals(scale, MyGeckoView.getGlobalDisplayDensity(), 0);

        send(page, "VR: true");
        assertTrue(SettingsStore.getBoolean("Settings_VR_Stereo", false));
        assertTrue(lm.scene.isVrMode);
    }
}

package com.sonyericsson.androidapp.everchwallpaper;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: shows the wallpaper and opens its settings screen the way the system does, and
 * prints what they show. Run with: mvn -q test -Dtest=StartWallpaper
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h854dp-mdpi")
public class StartWallpaper {

    @Test
    public void start() throws Exception {
        WallpaperHost host = new WallpaperHost(false, 480, 854);
        host.setVisibility(true);
        host.run(4000);
        System.out.println("Wallpaper scene: " + host.model() + ", " + host.textures()
                + ", sprites in the last frame: " + host.lastFrameSprites());
        host.setVisibility(false);
        host.detach();
        host.service.destroy();

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        Dialog dialog = WallpaperHost.clickAcknowledgements(settings);
        System.out.println("Settings dialog: " + ((ShadowDialog) Shadow.extract(dialog)).getTitle());
        System.out.println(WallpaperHost.text(dialog));
    }
}

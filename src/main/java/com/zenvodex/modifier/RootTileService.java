/*
 * Quick Settings tile that shows whether a su link exists next to a Magisk binary and flips it on
 * tap. onStartListening sets the state and label from file checks. onClick reads the tile's
 * current state, calls RootToggleActivity's static removeSu or linkSu, and flips the state without
 * checking the files again.
 */
package com.zenvodex.modifier;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import java.io.File;

public class RootTileService extends TileService {

    @Override
    public void onStartListening() {

        Tile tile = getQsTile();
        // getQsTile can return null when no tile is bound, and then nothing is updated.
        if (tile == null) {
            return;
        }
        // Magisk检查
        if (!new File("/system/bin/magisk").exists() && !new File("/sbin/magisk").exists() && !new File("/dev/.magisk/magisk").exists()) {
            tile.setState(Tile.STATE_UNAVAILABLE);
            tile.setLabel("未找到Magisk!");
            tile.updateTile();
            // The tile stays unavailable here; if a click still arrives, onClick's switch matches
            // neither case and only updateTile runs.
            return;
        }
        // 状态检查：root关闭时磁贴为激活状态
        if (new File("/system/bin/su").exists() || new File("/sbin/su").exists() || new File("/dev/.magisk/su").exists()) {
            tile.setState(Tile.STATE_INACTIVE);
            tile.setLabel("root开启");
        } else {
            tile.setState(Tile.STATE_ACTIVE);
            tile.setLabel("root关闭");
        }
        tile.updateTile();
        super.onStartListening();
    }

    @Override
    public void onClick() {

        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        // Inactive means a su link was found, so a tap removes it; active means none was found, so
        // a tap creates one.
        switch (tile.getState()) {
            case Tile.STATE_INACTIVE:
                tile.setState(Tile.STATE_ACTIVE);
                RootToggleActivity.removeSu();
                Toast.makeText(getApplicationContext(), "root权限已关闭", Toast.LENGTH_SHORT).show();
                tile.setLabel("root关闭");
                break;
            case Tile.STATE_ACTIVE:
                tile.setState(Tile.STATE_INACTIVE);
                RootToggleActivity.linkSu();
                Toast.makeText(getApplicationContext(), "root权限已开启", Toast.LENGTH_SHORT).show();
                tile.setLabel("root开启");
                break;
        }
        tile.updateTile();
        super.onClick();
    }
}

/*
 * Dialog-style screen with a switch that adds or removes su links next to Magisk binaries, plus
 * two static helpers that the tile service also calls. onCreate picks a theme and builds the
 * window. It disables the switch when no Magisk binary is found and sets the switch from whether
 * any su path exists before it attaches the listener. Each switch change calls one helper, shows a
 * status and closes the screen a second later.
 */
package com.zenvodex.modifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class RootToggleActivity extends Activity {

    // 删除su软连接，关闭root权限
    public static void removeSu() {
        try {
            // The three parts each cover one location and remove su only where that location's
            // magisk binary is present; an IOException from exec is swallowed, so callers get no
            // failure signal.
            Runtime.getRuntime().exec("magisk su -c [ -f /sbin/magisk ] && rm /sbin/su;" +
                    "magisk su -c [ -f /system/bin/magisk ] && rm /system/bin/su;" +
                    "magisk su -c [ -f /dev/.magisk/magisk ] && rm /dev/.magisk/su");
        } catch (IOException e) {
        }
    }

    // 创建指向magisk的su软连接，开启root权限
    public static void linkSu() {
        try {
            // Covers the same three locations as removeSu; ln -fs replaces any existing su, so
            // repeated calls still leave a single link to magisk.
            Runtime.getRuntime().exec("magisk su -c [ -f /sbin/magisk ] && ln -fs /sbin/magisk /sbin/su;" +
                    "magisk su -c [ -f /system/bin/magisk ] && ln -fs /system/bin/magisk /system/bin/su;" +
                    "magisk su -c [ -f /dev/.magisk/magisk ] && ln -fs /dev/.magisk/magisk /dev/.magisk/su");
        } catch (IOException e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 非夜间模式时使用浅色主题
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Only an explicit night-off mode selects the light dialog theme, and setTheme has to run
        // before setContentView to take effect.
        if (uiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_NO) {
            setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog);
        }
        // 自定义标题栏
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar1);
        TextView statusText=findViewById(R.id.status_text);
        // 透明UI
        getWindow().getAttributes().alpha = 0.85f;
        // Magisk检查
        final Switch toggle = findViewById(R.id.toggle);
        // Without a Magisk binary the switch is disabled, yet the check below can still show it
        // checked if a su path exists.
        if (!new File("/system/bin/magisk").exists() && !new File("/sbin/magisk").exists() && !new File("/dev/.magisk/magisk").exists()) {
            toggle.setClickable(false);
            toggle.setEnabled(false);
            statusText.setText("未找到Magisk!");
        }
        // 状态检查
        if (new File("/system/bin/su").exists() || new File("/sbin/su").exists() || new File("/dev/.magisk/su").exists()) {
            // This runs before the listener is attached, so setting the initial state does not
            // call linkSu().
            toggle.setChecked(true);
        }
        // 开关按钮的点击事件
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means root on: linkSu() turns it on, removeSu() off.
                if (isChecked) {
                    linkSu();
                    statusText.setText("已开启!");
                } else {
                    removeSu();
                    statusText.setText("已关闭!");
                }
                // 延迟1秒关闭界面
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        });
    }

    // 帮助
    public void showHelp(View v) {
        // The positive button has no listener, so tapping it only dismisses the dialog; the View
        // argument is not used.
        new AlertDialog.Builder(this).setMessage("本应用不会记录和上传您的任何信息。继续使用则代表您同意上述隐私政策。\n" +
                "\n本应用利用Magisk的su文件属于软连接文件的特点，通过添加/删除su软连接文件，达到开关root权限的目的。\n" +
                "您也可以自己动手，用文件管理器删除/system/bin/su来关闭root权限；\n" +
                "创建/system/bin/magisk到/system/bin/su的软连接来开启root权限。\n" +
                "\n如果您在/system/bin没找到magisk二进制文件，不要慌，二进制文件的位置会根据安卓系统版本和magisk版本而变化。可以终端执行：\n" +
                "which magisk\n" +
                "然后就会看到二进制文件的具体位置了。\n" +
                "\n本应用不会破坏system分区的完整性，所以system分区有锁的设备也可以放心使用。" +
                "另外，本应用对root权限所做的一切改动都会在设备重启后完全恢复。")
                .setTitle("使用帮助").setPositiveButton("明白", null).create().show();
    }
}

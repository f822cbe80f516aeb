/*
 * Decides whether the game may start based on a stored consent flag. On creation it reads a
 * boolean from the "PlayerPrefs" preferences and either opens CoreSDKActivity at once or shows a
 * dialog holding the HTML policy text. Accepting saves the flag and opens CoreSDKActivity, while
 * rejecting closes this activity. Results from other activities are passed to the
 * storage-permission handler and then to the mod-installer handler.
 */
package com.torsatro.coresdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.torsatro.coresdk.utils.MainLogUtil;
import com.torsatro.coresdk.vendor.ModInstallerVendor;
import com.torsatro.coresdk.vendor.StoragePermissionVendor;

public class PrivacyActivity extends Activity implements DialogInterface.OnClickListener {
    /**
     * HTML body shown in the dialog's WebView; it holds anchor and paragraph markup, so edits must
     * keep it valid HTML.
     */
    final String privacyContext = "欢迎使用本游戏，在使用本游戏前，请您充分阅读并理解 <a href=\"https://privacy.example/policy.html\">《隐私政策》</a>各条;1.保护用户隐私是本游戏的一项基本政策，本游戏不会泄露您的个人信息；2.因游戏玩法功能需要，我们会收集设备的传感器信息，用于操控输入；3.因游戏业务需要，我们会使用有能力的第三方服务商提供的软件服务工具包（简称SDK）或能力来为您提供服务。这些SDK或能力会收集和使用您的个人信息，我们会在您授权同意后收集和使用。<br><p>com.unity3d.player Unity 引擎</p><p>    第三方主体：优三缔科技（上海）有限公司 </br>    使用目的：支持应用内用户的登录情况，留存信息。</br>    数据类型：收集 Android ID、安装列表、MAC 信息、设备传感器信息（如加速度计、陀螺仪、磁力计等）</br>    处理方式：去标识化和加密处理</br>    官网链接：https://unity.cn/</p><p>com.anythink.china TopOn 广告</p><p>    第三方主体：广州塔酷信息科技有限公司</br>    使用目的：支持应用内广告功能</br>    数据类型：设备信息（设备序列号、IMEI、MAC地址、AndroidID、IDFV、IDFA、OAID、SSID）、网络信息（设备IP地址、路由器标识、网络运营商信息、网络连接状态）、应用信息（Android应用的应用包名、应用名称及版本号、应用签名信息）、软件安装列表</br>    处理方式：去标识化和加密处理</br>    官网链接：https://www.toponad.com/zh-cn</p><p>com.tds.common TapTap 服务</p><p>    第三方主体：易玩(上海)网络科技有限公司</br>    使用目的：TapTap 用户登录服务，防沉迷服务，跳转游戏社区</br>    涉及个人信息类型：设备型号、操作系统、设备设置、唯一设备标识符（如AndroidID）、GAID、MAC地址、登陆IP地址、提供TapTap服务的软件版本号、应用列表、设备所在位置相关信息（如WLAN接入点、网络质量数据和基站传感器信息）、设备环境、操作日志、服务日志（当您访问或使用我们的网站或客户端提供的产品或服务，我们会自动获取您的详细使用情况，作为服务日志保存，如您在TapTap进行搜索、查看操作的记录、服务故障信息、引荐网址、电信运营商、使用语言）信息。</br>    第三方隐私政策或官网链接：https://www.taptap.com/privacy-policy</p><p>RxJava 响应式编程库</p><p>    第三方主体：ReactiveX</br>    使用目的：响应式编程，处理异步操作和流数据</br>    数据类型：获取 Android ID、应用安装列表</br>    处理方式：去标识化和加密处理</br></p>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The getter returns false when the key is missing, so the dialog appears on first launch
        // and after app data is cleared.
        if (GetPrivacyAccept()) {
            EnterUnity();
        } else {
            ShowPrivacyDialog();
        }
    }

    private void EnterUnity() {
        // This activity is not finished here, so it stays on the back stack beneath
        // CoreSDKActivity.
        Intent intent = new Intent(this, CoreSDKActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainLogUtil.Debug("Start Handle onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both vendors, storage first, whatever its request code.
        StoragePermissionVendor.OnHandleActivityResult(requestCode, resultCode, data);
        ModInstallerVendor.OnHandleActivityResult(requestCode, resultCode, data);
        MainLogUtil.Debug("Complete Handle onActivityResult");
    }

    private void ShowPrivacyDialog() {
        WebView webview = new WebView(this);
        webview.loadData(privacyContext, "text/html", "utf-8");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back presses and outside taps cannot close the dialog, so only the two buttons close it.
        builder.setCancelable(false);
        builder.setView(webview);
        builder.setTitle("《隐私协议》声明");
        builder.setNegativeButton("拒绝", this);
        builder.setPositiveButton("同意", this);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // This activity listens to both buttons, so the button constant passed in tells which one
        // was pressed.
        if (i == DialogInterface.BUTTON_NEGATIVE) {
            finish();
        } else if (i == DialogInterface.BUTTON_POSITIVE) {
            // The flag is saved before the game starts, so the next launch skips the dialog.
            SetPrivacyAccept(true);
            EnterUnity();
        }
    }

    private void SetPrivacyAccept(boolean accept) {
        // The file name and key must match the getter's, or consent would never be read back.
        SharedPreferences preferences = getSharedPreferences("PlayerPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PrivacyAcceptedKey", accept);
        // apply writes to disk in the background, but the in-memory value is updated at once.
        editor.apply();
    }

    private boolean GetPrivacyAccept() {
        return getSharedPreferences("PlayerPrefs", MODE_PRIVATE).getBoolean("PrivacyAcceptedKey", false);
    }
}

/*
 * Shows a welcome image from the doc directory, then moves on to SelectActivity. If the image is
 * not there yet, a Handler checks again every 200 ms and gives up after ten misses; once it is
 * found, the image is shown, the progress dialog closes and SelectActivity starts 2 s later.
 * onDestroy drops the pending callbacks, so nothing fires after the screen is gone.
 */
package cn.ixnorex.hhc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;

public class WelcomeActivity extends MyBaseActivity {

    private ProgressDialog mProcessDialog   = null;
    private static final long WAIT_WELCOME_DELAY = 200;
    private static final long START_MAIN_DELAY = 2000;
    private Handler        mHandler = new Handler();
    /**
     * Count of missed checks for the welcome file.
     */
    private int            mWaitCount = 0;

    /** ****************************************************************************** */
    /* 进入首页 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);

        final String welcomeName = HhcApp.getWelcomeName();
        final ImageView imgView = (ImageView) findViewById(R.id.imgWelcome);

        // 检测厂家是否变化
        if (AssetsManager.manufactorChanged()) {
            // When AssetsManager.manufactorChanged() is true, the docs are copied again before the
            // image path is checked.
            AssetsManager.copyDocs();
        }

        // 显示欢迎画面
        if (welcomeName.length() > 0) {
            String filePath = HhcApp.getDocDir() + welcomeName;
            final Uri imagepath = Uri.fromFile(new File(filePath));
            // An image already present is shown at once; the polling below still runs and leads to
            // SelectActivity.
            if (fileIsExists(imagepath.getPath())) {
                imgView.setImageURI(imagepath);
            }
        }
        mProcessDialog = ProgressDialog
                .show(this, "", getString(R.string.initializing));

        // 直到欢迎画面文件就绪, 显示欢迎画面
        mWaitCount = 0;
        // Timing: the first check runs at 200 ms, and each miss increments mWaitCount and reposts;
        // the tenth miss, about 2000 ms in, starts SelectActivity without an image.
        Runnable waitWelcome = new Runnable() {
            public void run() {
                if (welcomeName.length() > 0) {
                    String filePath = HhcApp.getDocDir() + welcomeName;
                    final Uri imagepath = Uri.fromFile(new File(filePath));
                    if (fileIsExists(imagepath.getPath())) {
                        if (mProcessDialog != null) {
                            mProcessDialog.dismiss();
                        }
                        imgView.setImageURI(imagepath);
                        // 2秒后跳转至步骤选择
                        Runnable startMain = new Runnable() {

                            @Override
                            public void run() {
                                Intent intent = new Intent(
                                        WelcomeActivity.this, SelectActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        };
                        // The image stays on screen for START_MAIN_DELAY before the next screen
                        // starts.
                        mHandler.postDelayed(startMain, START_MAIN_DELAY);
                    } else {
                        mWaitCount++;
                        // 等待10次后仍未找到欢迎画面，直接进入
                        if (mWaitCount >= 10) {
                            Intent intent = new Intent(
                                    WelcomeActivity.this, SelectActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            mHandler.postDelayed(this, WAIT_WELCOME_DELAY);
                        }

                    }

                    // 不需要欢迎画面, 直接进入
                } else {
                    // An empty welcome name skips the image and moves on at the first check.
                    Intent intent = new Intent(
                            WelcomeActivity.this, SelectActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        };
        mHandler.postDelayed(waitWelcome, WAIT_WELCOME_DELAY);
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen, by Back or by moving on, cancels what is still to come and closes
        // the progress dialog.
        mHandler.removeCallbacksAndMessages(null);
        if (mProcessDialog != null) {
            mProcessDialog.dismiss();
        }
        super.onDestroy();
    }

    // 判断本地文件是否存在
    private boolean fileIsExists(String strFile) {
        // Any exception counts as a missing file, so callers only ever get true or false.
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {

            return false;
        }

        return true;
    }
}

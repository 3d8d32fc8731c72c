/*
 * Runs the app's launch screen: it shows splash images in a pager, asks for camera, microphone and
 * storage permissions, then checks a server for a newer build before going on to the login screen.
 * Control runs in a fixed chain: requestPermissions is called from the pager, and its result
 * callback starts checkUpdate. From there, either a delayed handler message opens LoginActivity,
 * or downloadApk starts a download whose completion broadcast leads to installApk. The receiver
 * and onActivityResult share mContext and mDownloadId, so an install paused for the
 * unknown-sources settings screen can resume there.
 */
package com.misavel.mobile_meeting.ui.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.base.BaseActivity;
import com.misavel.mobile_meeting.http.OkHttpCallback;
import com.misavel.mobile_meeting.http.OkHttpManager;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;
import com.misavel.mobile_meeting.utils.ToastUtil;
import com.misavel.mobile_meeting.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Response;

public class SplashActivity extends BaseActivity {

    private ViewPager viewPager;
    /**
     * Static, so it outlives any one activity instance; onCreate clears it before refilling,
     * otherwise a recreated activity would append a second set of pages.
     */
    private static List<Integer> imgIds = new ArrayList<>();
    /**
     * Views are built once in initImages and reused by the adapter, so each page index always maps
     * to the same ImageView.
     */
    private List<ImageView> imageViews = new ArrayList<>();

    private boolean isFirstLaunch;
    private boolean permissionsRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The flag defaults to true when unset and is written back as false at once, so only the
        // very first launch gets the four-image walkthrough; every later launch shows a single
        // image.
        isFirstLaunch = (Boolean) PreferencesUtil.getInstance().getSharedPreference("isFistLauncher", true);
        imgIds.clear();
        if (isFirstLaunch) {
            PreferencesUtil.getInstance().putSharedPreference("isFistLauncher", false);
            imgIds.add(R.drawable.pic_splash1);
            imgIds.add(R.drawable.pic_splash2);
            imgIds.add(R.drawable.pic_splash3);
            imgIds.add(R.drawable.pic_splash4);
        } else {
            imgIds.add(R.drawable.pic_splash4);
        }
        KLog.i("isFistLauncher = " + isFirstLaunch + ",imgIds size = " + imgIds.size());

        initImages();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10086 is the request code used by the receiver when it opens the unknown-sources
        // settings screen; on RESULT_OK the install resumes with the context and download id the
        // receiver saved.
        if (resultCode == Activity.RESULT_OK && requestCode == 10086) {
            installApk(mContext, mDownloadId);
        }
        // Whatever the user chose, the receiver is unregistered here, because the receiver returns
        // before unregistering itself when it has to send the user to settings.
        if (requestCode == 10086) {
            unregisterReceiver(receiver);
        }
    }

    private void initImages() {
        viewPager = findViewById(R.id.splash_view_page);
        ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
        // One full-screen, stretched ImageView is created per drawable id, in list order, so page
        // i shows imgIds.get(i).
        for (int id : imgIds) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(id);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageViews.add(imageView);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Page index 3 is the last of the four first-launch images, so permissions are
                // requested once the user swipes to it. Later launches have one page and request
                // them from the end of initImages instead. Only the first arrival asks.
                if (state == ViewPager.SCROLL_STATE_SETTLING && viewPager.getCurrentItem() == 3 && !permissionsRequested) {
                    permissionsRequested = true;
                    requestPermissions();
                }
            }
        });

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageViews.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView(imageViews.get(position));
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // The prebuilt view itself serves as the page key, which is why isViewFromObject
                // can compare by identity and destroyItem removes the same instance.
                container.addView(imageViews.get(position));
                return imageViews.get(position);
            }
        });

        // On first launch the request waits for the swipe to the last page (see the scroll
        // listener); otherwise it fires as soon as the single page is set up.
        if (!isFirstLaunch) {
            requestPermissions();
        }
    }

    /**
     * The request only runs on Jelly Bean or later, so on older devices
     * onRequestPermissionsResult, and with it the update check and the move to login, is never
     * reached.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Four fixed slots, one per permission, in a set order; a slot is filled only when
            // that permission is not yet granted, and the others keep their initial placeholder.
            String[] permissions = new String[]{"", "", "", ""};
            if (!checkPermission(Manifest.permission.CAMERA)) {
                permissions[0] = Manifest.permission.CAMERA;
            }
            if (!checkPermission(Manifest.permission.RECORD_AUDIO)) {
                permissions[1] = Manifest.permission.RECORD_AUDIO;
            }
            if (!checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissions[2] = Manifest.permission.READ_EXTERNAL_STORAGE;
            }
            if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissions[3] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            }

            KLog.i(permissions);
            // Request code 100 is the one onRequestPermissionsResult matches before logging each
            // result.
            ActivityCompat.requestPermissions(this, permissions, 100);
        }
    }

    private boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each permission is logged as granted or denied, but denials do not stop the flow.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    KLog.i("权限 " + permissions[i] + " 申请成功");
                } else {
                    KLog.i("权限" + permissions[i] + "申请失败");
                }
            }
        }
        // Called outside the request-code check, so any permission result moves the app on to the
        // update check.
        checkUpdate();
    }

    private void checkUpdate() {
        KLog.i("checkUpdate");
        String checkUpdateUrl = "http://settings-host.example:8080/ottKDTS/1.jsp";
        OkHttpManager.getInstance().get(checkUpdateUrl, null, new OkHttpCallback<String>() {
            @Override
            public void onRequestBefore() {

            }

            @Override
            public void onSuccess(Call call, Response response, String s) {
                try {
                    KLog.json(s);
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    // The server reply is expected to be a JSON object with versionInfo, versionId
                    // and versionUrl; only versionId and versionUrl decide what happens next.
                    String newVersionInfo = jsonObject.getString("versionInfo");
                    String newVersionId = jsonObject.getString("versionId");
                    String url = jsonObject.getString("versionUrl");

                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String oldVersionInfo = packageInfo.versionName;
                    int oldVersionId = packageInfo.versionCode;
                    KLog.i("oldVersionInfo = " + oldVersionInfo + ", oldVersionId = " + oldVersionId
                            + ", newVersionInfo = " + newVersionInfo + ", newVersionId = " + newVersionId + ", url = " + url);

                    // The server's versionId string is compared numerically with the installed
                    // versionCode. For example, "12" against an installed 11 starts a download,
                    // while "11" or "10" leads to login one second later. A missing or non-numeric
                    // id throws and lands in the catch below, which also goes to login.
                    if (Integer.valueOf(newVersionId) <= oldVersionId) {
                        KLog.i("已是最新版本");
                        // Any pending navigation message is removed before a new one is queued, so
                        // at most one delayed move to LoginActivity is pending.
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        KLog.i("需要下载更新");
                        ToastUtil.getInstance().showLong(Utils.getContext(), "不是最新版本，开始下载");
                        // On the update path no navigation message is queued, so the splash stays
                        // up while the download and install proceed.
                        handler.removeMessages(0);
                        downloadApk(url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    KLog.i("exp = " + e.getMessage());
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                KLog.i("onFailure, e==" + e.getMessage());
                // A network failure or an error response is treated like "already up to date": the
                // app continues to login after one second.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 1000);
            }

            @Override
            public void onError(Call call, Response response, int responseCode, Exception e) {
                KLog.i("onError, errorCode ==" + responseCode + "; e==" + e.getMessage());
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        });
    }

    private void downloadApk(String url) {
        KLog.i("downLoadApk.apkUrl = " + url);
        //设置接受下载完成广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the download is queued, so a quick completion
        // broadcast cannot be missed.
        registerReceiver(receiver, intentFilter);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("app更新");
        request.setDescription("app正在下载");
        request.setAllowedOverRoaming(false);
        //删除本地旧版本
        File apkFile = getExternalFilesDir("Download/WoMeeting.apk");
        if (apkFile != null && apkFile.exists()) {
            KLog.i("delete old apk " + apkFile.delete());
        }
        // The download goes to the app's own external Downloads directory under a fixed file name,
        // so each update replaces the previous file.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "WoMeeting.apk");

        DownloadManager manager = (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);
        if (manager != null) {
            long id = manager.enqueue(request);
            // The id is stored in preferences so installApk can tell this download's completion
            // broadcast apart from other downloads finishing on the device.
            PreferencesUtil.getInstance().putSharedPreference("download_id", id);
            KLog.i("download_id = " + id);
        } else {
            // Without a DownloadManager neither a download nor a login message is scheduled.
            KLog.e("get download manager failed...");
        }
    }

    /**
     * Set by the receiver on each completion broadcast and read back in onActivityResult when the
     * install has to wait for the settings screen.
     */
    private Context mContext;
    private long mDownloadId;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KLog.i("onReceiver,action = " + intent.getAction());
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // If the extra is absent the id becomes -1, which fails the match against the
                // stored id in installApk.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                KLog.i("id = " + id);
                mContext = context;
                mDownloadId = id;
                // From Android O the app needs the user's explicit permission to install packages;
                // without it the user is sent to the settings screen and the flow continues in
                // onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean haveInstallPermission = getPackageManager().canRequestPackageInstalls();
                    KLog.i("id = " + id + ",haveInstallPermission = " + haveInstallPermission);
                    //禁止安装应用，则应用跳转到设置中授权
                    if (!haveInstallPermission) {
                        Uri packageURI = Uri.parse("package:" + getPackageName());
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                        startActivityForResult(settingsIntent, 10086);
                        return;
                    }
                }
                installApk(mContext, mDownloadId);
                unregisterReceiver(receiver);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
        }
    };

    private void installApk(Context context, long id) {
        KLog.i(" ====== start install apk ======");
        // The stored id defaults to 0 when none was saved. For example, a broadcast for download
        // 42 installs only if 42 was saved by downloadApk; any other id logs a failure and
        // installs nothing.
        long downloadId = (long) PreferencesUtil.getInstance().getSharedPreference("download_id", 0L);
        if (id == downloadId) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                Uri downloadFileUri = downloadManager.getUriForDownloadedFile(id);
                if (downloadFileUri != null) {
                    File apkFile = context.getExternalFilesDir("Download/WoMeeting.apk");
                    // The install is refused unless the APK at the app's external-files path
                    // passes isSignedAsInstalledApp.
                    if (apkFile == null || !isSignedAsInstalledApp(context, apkFile)) {
                        KLog.e("downloaded apk signature mismatch...");
                        return;
                    }
                    // From Android N a plain file URI cannot be handed to another app, so the APK
                    // is exposed through the FileProvider with a temporary read grant; older
                    // versions pass the file URI directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Android 7.0 安装包安装适配
                        install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        //参数2：FileProvider的authority
                        Uri contentUri = FileProvider.getUriForFile(context, "com.misavel.mobile_meeting.FileProvider", apkFile);
                        install.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    } else {
                        install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    }
                    // NEW_TASK is added because the context may be the receiver's context rather
                    // than an activity.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(install);
                } else {
                    KLog.e("get download file Uri failed...");
                }
            } else {
                KLog.e("get download manager failed...");
            }
        } else {
            KLog.e(" ============= 下载失败 ============= ");
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isSignedAsInstalledApp(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            // Signatures are read from the APK file without installing it and compared with those
            // of the running app.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Missing or empty signature lists on either side count as a mismatch rather than an
            // error.
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            if (!context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            // The lists are compared as sets, so order and repeats do not matter: {A, B} matches
            // {B, A}, but {A, B} does not match {A}.
            Set<Signature> archiveSignatures = new HashSet<>(Arrays.asList(archiveInfo.signatures));
            Set<Signature> installedSignatures = new HashSet<>(Arrays.asList(installedInfo.signatures));
            return archiveSignatures.equals(installedSignatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

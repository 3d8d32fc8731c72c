/*
 * Uploads the log file that KLog writes. The file is read whole as UTF-8 and wrapped with the
 * account in a JSON object. That object is AES-encrypted by AESUtil and posted as one form field,
 * and the platform's reply is parsed for a return code. Every outcome (read error, network
 * failure, HTTP error, unreadable reply or return code) ends in showResult, which sets the page
 * text and shows a toast.
 */
package com.misavel.mobile_meeting.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.base.BaseActivity;
import com.misavel.mobile_meeting.http.OkHttpCallback;
import com.misavel.mobile_meeting.http.OkHttpManager;
import com.misavel.mobile_meeting.utils.AESUtil;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;
import com.misavel.mobile_meeting.utils.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;

/**
 * 上传日志：把 KLog 写下的日志文件上传到平台，结果显示在页面上并弹出提示。
 */
public class LogUploadActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "LogUploadActivity";
    /**
     * The only returncode that counts as success; any other value appears in the failure text.
     */
    private static final int UPLOAD_SUCCESS = 3030;
    private TextView uploadResult;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        KLog.i("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_upload);

        findViewById(R.id.log_back_frame).setOnClickListener(this);
        findViewById(R.id.bt_log_upload).setOnClickListener(this);
        uploadResult = findViewById(R.id.tv_upload_result);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.log_back_frame:
                finish();
                break;
            case R.id.bt_log_upload:
                uploadLog();
                break;
            default:
                break;
        }
    }

    /**
     * Writes the same text to the page and to a toast, so the result stays visible after the toast
     * fades.
     */
    private void showResult(String result) {
        uploadResult.setText(result);
        ToastUtil.getInstance().showShort(this, result);
    }

    /**
     * 上传日志：表单字段 uploadLogRequest 为 {"accid":账号,"log":日志内容} 的 AES 加密串，
     * 平台返回 returncode 3030 表示成功。
     */
    private void uploadLog() {
        String log;
        File file = KLog.getLogFile();
        // try-with-resources closes the source even when reading fails; a missing or unreadable
        // file ends here with a message and no request is sent.
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            // The whole file is read into one string, so the request size grows with the log.
            log = source.readUtf8();
        } catch (Exception e) {
            KLog.e(TAG, "读取日志失败：" + e.getMessage());
            showResult("读取日志失败");
            return;
        }

        JSONObject obj = new JSONObject();
        obj.put("accid", PreferencesUtil.getInstance().getUserAccount());
        obj.put("log", log);
        Map<String, Object> params = new HashMap<>();
        // The form has exactly one field; the account and the log travel only inside the encrypted
        // string.
        params.put("uploadLogRequest", AESUtil.encrypt(obj.toString()));
        // Set before posting so the page shows progress until a callback replaces it;
        // onRequestBefore is empty because this line already does that.
        uploadResult.setText(R.string.log_uploading);
        OkHttpManager.getInstance().post("http://203.0.113.10:10009/neteasy163/uploadLog", params, new OkHttpCallback<String>() {
            @Override
            public void onRequestBefore() {
            }

            @Override
            public void onSuccess(Call call, Response response, String result) {
                KLog.d(TAG, "result==" + result);
                try {
                    // getInteger returns an Integer, so a reply without returncode gives null and
                    // unboxing throws, which is caught below; {"returncode":3030} gives success
                    // and {"returncode":500} gives the failure text with 500.
                    int returncode = JSONObject.parseObject(result).getInteger("returncode");
                    showResult(returncode == UPLOAD_SUCCESS ? "日志上传成功" : "日志上传失败，returncode=" + returncode);
                } catch (Exception e) {
                    KLog.e(TAG, "解析失败：" + e.getMessage());
                    showResult("日志上传失败");
                }
            }

            @Override
            public void onFailure(Call call, Exception exception) {
                KLog.d(TAG, "uploadLog() onFailure()>>exception==" + exception.getMessage());
                // No reply reached the app, e.g. connection refused or timed out.
                showResult("日志上传失败，请检查网络");
            }

            @Override
            public void onError(Call call, Response response, int code, Exception exception) {
                KLog.d(TAG, "uploadLog() onError()>>errorCode==" + code);
                // The server answered with a non-2xx code, which is shown in the message.
                showResult("日志上传失败，错误码=" + code);
            }
        });
    }
}

/*
 * Shows the user's profile page: avatar, nickname, account ID, an auto-answer switch, a
 * local-preview switch, log upload, a version check and logout. onViewCreated reads the stored
 * nickname into oldNick and newNick before bindViews, so the edit field starts with that value. A
 * single onClick handles the row and icon clicks, and onCheckedChanged handles both toggles. A
 * nickname edit is committed locally through FriendAction and then posted, AES-encrypted, to a
 * remote HTTP endpoint.
 */
package com.misavel.mobile_meeting.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.base.BaseActivity;
import com.misavel.mobile_meeting.base.BaseFragment;
import com.misavel.mobile_meeting.http.OkHttpCallback;
import com.misavel.mobile_meeting.http.OkHttpManager;
import com.misavel.mobile_meeting.nim.action.FriendAction;
import com.misavel.mobile_meeting.nim.action.LoginAction;
import com.misavel.mobile_meeting.ui.activity.LocalPreviewActivity;
import com.misavel.mobile_meeting.ui.activity.LogUploadActivity;
import com.misavel.mobile_meeting.ui.login.LoginActivity;
import com.misavel.mobile_meeting.utils.AESUtil;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;
import com.misavel.mobile_meeting.view.MyDialog;
import com.misavel.mobile_meeting.view.ToastTextView;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class MineFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "MineFragment";

    private ImageView myImage;
    private EditText nickName;
    private TextView idNum;
    private ImageButton nickModify;
    private ToggleButton autoAnswer;
    private ToggleButton localPreview;
    private ImageButton logUpload;
    private ImageButton checkUpdate;
    private TextView versionName;
    private ToastTextView versionToast;
    private Button logOff;

    /**
     * When true, the next click on the nick icon or its frame starts editing; when false, the next
     * click commits the edit.
     */
    private boolean isEditIcon;//是否可以编辑nick
    /**
     * The nickname committed before the latest edit. The commit branch of onClick compares it with
     * newNick to decide whether anything changed.
     */
    private String oldNick;
    /**
     * The nickname currently committed, or just typed while the commit branch runs.
     */
    private String newNick;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both values start equal, so a commit with an unchanged field returns before any network
        // call.
        oldNick = PreferencesUtil.getInstance().getUserName();
        newNick = PreferencesUtil.getInstance().getUserName();
        KLog.i("new nick = " + newNick);
        bindViews(view);
        initAutoAnswer();
        initLocalPreview();
    }

    @SuppressLint("SetTextI18n")
    private void bindViews(View view) {
        isEditIcon = true;

        nickName = view.findViewById(R.id.et_nick);
        nickName.setText(newNick);

        myImage = view.findViewById(R.id.mine_image);

        idNum = view.findViewById(R.id.id_num);
        idNum.setText("ID:" + PreferencesUtil.getInstance().getUserAccount());

        nickModify = view.findViewById(R.id.ib_nick_modify);
        nickModify.setOnClickListener(this);

        view.findViewById(R.id.frame_nick_modify).setOnClickListener(this);
        autoAnswer = view.findViewById(R.id.bt_auto_answer);
        localPreview = view.findViewById(R.id.bt_local_preview);
        logUpload = view.findViewById(R.id.bt_upload_log);
        logUpload.setOnClickListener(this);
        view.findViewById(R.id.mine_log_right_frame).setOnClickListener(this);

        checkUpdate = view.findViewById(R.id.bt_update_check);

        versionName = view.findViewById(R.id.tv_version);
        // getContext() is non-null here because the view is attached to its host. If the package
        // lookup fails, this receives null.
        versionName.setText(getVersionName(getContext()));
        versionToast = view.findViewById(R.id.toastTextView_version_check);
        view.findViewById(R.id.mine_version_right_frame).setOnClickListener(this);

        logOff = view.findViewById(R.id.log_off);
        logOff.setOnClickListener(this);
    }

    /**
     * 自动接听
     */
    public void initAutoAnswer() {
        // The listener is attached only after this restores the checked state, so restoring it
        // does not call onCheckedChanged and write the preference back.
        if (PreferencesUtil.getInstance().getIsChecked()) {
            autoAnswer.setChecked(true);
        } else {
            autoAnswer.setChecked(false);
        }
        autoAnswer.setOnCheckedChangeListener(this);
    }

    /**
     * 本地预览
     */
    public void initLocalPreview() {
        // The toggle's checked state is never restored. Opening the preview depends only on the
        // user switching it on.
        localPreview.setBackgroundResource(R.drawable.ic_switch_off);
        localPreview.setOnCheckedChangeListener(this);
    }

    /**
     * Returns the app's versionName, or null when the package lookup throws.
     */
    public String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = null;
        try {
            // Flags 0 requests no optional package data; versionName comes from the app's
            // manifest.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frame_nick_modify:
            case R.id.ib_nick_modify:
                // The icon alternates between two states. The first click makes the EditText
                // focusable and shows the keyboard. The second click makes it non-focusable and
                // commits.
                if (isEditIcon) {
                    //图标可编辑状态
                    nickModify.setImageResource(R.drawable.ic_modify_complete);
                    isEditIcon = false;
                    nickName.setFocusable(true);
                    nickName.setFocusableInTouchMode(true);
                    // The hint shows the previous nick if the user clears the field while editing.
                    nickName.setHint("" + newNick);
                    nickName.requestFocus();
                    nickName.setSelection(nickName.getText().length());//让光标出现在原昵称后面
                    nickName.setCursorVisible(true);
                    showKeyboard(nickName);
                } else {
                    //图标不可编辑状态
                    nickModify.setImageResource(R.drawable.ic_modify);
                    isEditIcon = true;
                    nickName.setCursorVisible(false);
                    nickName.setFocusable(false);
                    nickName.setFocusableInTouchMode(false);
                    // Order matters: oldNick must take the last committed value before newNick is
                    // overwritten with the field's text.
                    oldNick = newNick;
                    newNick = nickName.getText().toString();
                    hideKeyboard(nickName);
                    // A cleared field keeps the current nick.
                    if (TextUtils.isEmpty(newNick)) {
                        newNick = oldNick;
                        nickName.setText(newNick);
                    }
                    if (TextUtils.isEmpty(newNick) || newNick.equals(oldNick)) {
                        return;
                    }
                    // Example: "abc" is changed to "xyz". The nick is updated through FriendAction
                    // first, then sent to the platform. A failed platform request is only logged
                    // and does not undo the local change.
                    FriendAction.getInstance().modifySelfName(newNick);
                    // 同步修改
                    syncNickToPlatform(PreferencesUtil.getInstance().getUserAccount(), newNick);
                }
                break;

            //上传log
            case R.id.bt_upload_log:
            case R.id.mine_log_right_frame:
                startActivity(new Intent(getContext(), LogUploadActivity.class));
                break;
            //检查更新
            case R.id.mine_version_right_frame:
                // Compares the displayed text with a fresh lookup. A match shows the inline toast.
                // Otherwise the dialog offers to refresh the displayed version.
                if (versionName.getText().toString().equals(getVersionName(getContext()))) {
                    versionToast.show();
                } else {
                    showDialog();
                }
                break;

            case R.id.log_off:
                KLog.i("Logout");
                LoginAction.getInstance().logout();
                // The hosting activity is finished after LoginActivity starts, so Back does not
                // return to the logged-in screens. The cast assumes the host extends BaseActivity.
                startActivity(new Intent(super.getContext(), LoginActivity.class));
                ((BaseActivity) activity).finish();
                break;

            default:
                break;
        }
    }

    private void check() {
        OkHttpManager okHttpManager = OkHttpManager.getInstance();
        okHttpManager.get("http://setting.example:8080/ottKDTS/1.jsp", null, new OkHttpCallback<String>() {
            @Override
            public void onRequestBefore() {

            }

            @Override
            public void onSuccess(Call call, Response response, String s) {
                KLog.i("callback,s = " + s);
            }

            @Override
            public void onFailure(Call call, Exception e) {
                KLog.i("callback");

            }

            @Override
            public void onError(Call call, Response response, int code, Exception e) {
                KLog.i("callback");

            }
        });
    }

    /**
     * 同步修改昵称到平台
     *
     * @param userID 用户id
     * @param nick   昵称
     */
    public void syncNickToPlatform(String userID, String nick) {
        // The account and nick go into a JSON object, which is AES-encrypted and sent as the
        // single form field userNickRequest. The server sees only the ciphertext.
        Map<String, Object> params = new HashMap<>();
        JSONObject obj = new JSONObject();
        obj.put("accid", userID);
        obj.put("nick", nick);
        String request = AESUtil.encrypt(obj.toString());
        params.put("userNickRequest", request);
        //访问服务器
        OkHttpManager manager = OkHttpManager.getInstance();
        manager.post("http://203.0.113.10:10009/neteasy163/updateTeamNick", params, new OkHttpCallback<String>() {
            @Override
            public void onRequestBefore() {

            }

            @Override
            public void onSuccess(Call call, Response response, String s) {
                // The response body is expected to be a JSON object with an integer returncode.
                // The result is only logged and read; it does not change the UI.
                KLog.d("syncNickToPlatform()>> onSuccess()>> result==" + s);
                JSONObject object = JSONObject.parseObject(s);
                int state = object.getInteger("returncode");
            }

            @Override
            public void onFailure(Call call, Exception e) {
                KLog.d("syncNickToPlatform()>> onFailure()>> Exception==" + e.getMessage());
            }

            @Override
            public void onError(Call call, Response response, int code, Exception e) {
                // The exception can be null for error responses, so its message is logged only
                // when one is present.
                if (e != null) {
                    KLog.d("syncNickToPlatform()>> onError()>> errorCode==" + code + ">>exception===" + e.getMessage());
                } else {
                    KLog.d("syncNickToPlatform()>> onError()>> errorCode==" + code);
                }
            }
        });

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.bt_local_preview:
                if (isChecked) {
                    startActivity(new Intent(getContext(), LocalPreviewActivity.class));
                }
                break;
            case R.id.bt_auto_answer:
                // Each change is persisted at once, so the setting survives the fragment being
                // recreated.
                PreferencesUtil.getInstance().putSharedPreference("auto_answer", isChecked);
                break;
            default:
                break;
        }
    }

    private void showDialog() {
        MyDialog.Builder builder = new MyDialog.Builder(getContext());
        // The positive button only re-reads the installed version name into the label. The
        // negative button just dismisses the dialog.
        MyDialog dialog = builder.setMessage(R.string.isUpdate)
                .setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onClick(DialogInterface dialog, int which) {
                        versionName.setText(getVersionName(getContext()));
                    }
                }).setNegativeButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dialog.show();
    }

}

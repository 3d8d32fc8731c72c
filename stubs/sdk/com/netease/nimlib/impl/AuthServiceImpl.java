// Stand-in for the IM SDK (stubs/sdk): login (then the first sync of friends, blacklist and teams) and logout.
package com.netease.nimlib.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.SdkState;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.link.ImLink;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.team.TeamCache;
import com.netease.nimlib.team.TeamSyncHelper;

import java.util.List;

public class AuthServiceImpl implements AuthService {
    @Override
    public InvocationFuture<LoginInfo> login(LoginInfo info) {
        Future<LoginInfo> f = new Future<>();
        JSONObject body = new JSONObject();
        body.put("account", info.getAccount());
        body.put("token", info.getToken());
        ImLink link = ImLink.get();
        link.call("login", body, (code, data, error) -> {
            if (error != null || code != 200) {
                f.finish(error != null ? 415 : code, null, null);
                return;
            }
            endSession();
            link.open(info.getAccount(), data.getString("session"));
            SdkState.setAccount(info.getAccount());
            DatabaseManager.getInstance().open(SdkState.getContext(), info.getAccount());
            link.call("sync", new JSONObject(), (c, d, e) -> {
                if (e != null || c != 200) {
                    f.finish(e != null ? 415 : c, null, null);
                    return;
                }
                try {
                    sync(d);
                    // Success is reported only once the sync data has been stored. In the SDK, the
                    // login callback can come before its data sync ends, and that sync's progress
                    // is reported through observeLoginSyncDataStatus.
                    f.finish(200, info, null);
                } catch (Exception ex) {
                    f.finish(0, null, ex);
                }
            });
        });
        return f;
    }

    private static void sync(JSONObject d) throws Exception {
        LocalCopy.friends.addAll(d.getJSONArray("friends").toJavaList(String.class));
        LocalCopy.blacklist.addAll(d.getJSONArray("blacklist").toJavaList(String.class));
        // member rows are all re-sent below; those not re-sent left while this account was away
        DatabaseManager.getInstance().getDatabase().exec("UPDATE tuser SET valid = '0'");
        JSONArray teams = d.getJSONArray("teams");
        List<String> kept = new java.util.ArrayList<>();
        for (int i = 0; i < teams.size(); i++) {
            kept.add(LocalCopy.saveTeam(teams.getJSONObject(i)).getId());
        }
        // teams stored by an earlier session that the account is no longer in
        try (android.database.Cursor c = DatabaseManager.getInstance().getDatabase()
                .query("SELECT id FROM team WHERE valid_flag = '1'", new String[0])) {
            while (c.moveToNext()) {
                if (!kept.contains(c.getString(0))) {
                    TeamSyncHelper.clearTeamMembers(c.getString(0), false, false);
                }
            }
        }
    }

    @Override
    public void logout() {
        ImLink link = ImLink.get();
        if (link != null && link.account() != null) {
            link.call("logout", new JSONObject(), null);
        }
        endSession();
    }

    /** Ends a local session left by an earlier set-up. */
    public static void endSessionIfAny() {
        if (ImLink.get() != null) {
            endSession();
        }
    }

    /** Ends the local session: no more events, an empty local copy. */
    static void endSession() {
        ImLink link = ImLink.get();
        if (link != null) {
            link.close();
        }
        SdkState.setAccount(null);
        TeamCache.clear();
        LocalCopy.clear();
        DatabaseManager.getInstance().close();
    }
}

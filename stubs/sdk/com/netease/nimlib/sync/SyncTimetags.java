// Stand-in for the IM SDK (stubs/sdk): the times up to which the local store is in step with the server.
package com.netease.nimlib.sync;

import com.netease.nimlib.database.DatabaseManager;

public final class SyncTimetags {
    private SyncTimetags() {
    }

    public static void saveTeamMemberTimetag(String teamId, long time) {
        DatabaseManager.getInstance().getDatabase().exec(
                "INSERT OR REPLACE INTO timetag (name, value) VALUES (?, ?)", new Object[]{"tmember_" + teamId, time});
    }
}

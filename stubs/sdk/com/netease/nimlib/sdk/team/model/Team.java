// Stand-in for the IM SDK (stubs/sdk): a team (a room of the app).
package com.netease.nimlib.sdk.team.model;

import java.io.Serializable;

public interface Team extends Serializable {
    String getId();

    String getName();

    String getCreator();

    int getMemberCount();

    /** Whether the logged-in account is a member of this valid team. */
    boolean isMyTeam();
}

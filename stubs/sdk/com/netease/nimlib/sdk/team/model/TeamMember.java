// Stand-in for the IM SDK (stubs/sdk): a member of a team.
package com.netease.nimlib.sdk.team.model;

import java.io.Serializable;

public interface TeamMember extends Serializable {
    String getTid();

    String getAccount();

    String getTeamNick();
}

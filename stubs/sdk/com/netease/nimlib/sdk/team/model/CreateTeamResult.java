// Stand-in for the IM SDK (stubs/sdk): result of creating a team.
package com.netease.nimlib.sdk.team.model;

import java.util.List;

public class CreateTeamResult {
    private final Team team;
    private final List<String> failedInviteAccounts;

    public CreateTeamResult(Team team, List<String> failedInviteAccounts) {
        this.team = team;
        this.failedInviteAccounts = failedInviteAccounts;
    }

    public Team getTeam() {
        return team;
    }

    public List<String> getFailedInviteAccounts() {
        return failedInviteAccounts;
    }
}

/*
 * Stand-in for TalkingData's game-analytics SDK (see TalkingDataGA): the account calls are
 * recorded in the app's log.
 */
package com.tendcloud.tenddata;

public class TDGAAccount {
    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        TalkingDataGA.record("setAccount", accountId);
        return new TDGAAccount(accountId);
    }

    public void setAccountName(String accountName) {
        TalkingDataGA.record("setAccountName", accountId, accountName);
    }
}

/*
 * Groups a player's uid and name with a nullable Integer server id.
 */
package com.lorriria.hsjx.bean;

public class ConversationBean {

    /**
     * serverId : 2
     */

    public String playerUid;
    public String playerName;
    public Integer serverId;
}

/*
 * Holds one intent action string that signals the forum view to update.
 */
package com.britelix.ucam_twz.forum;

public class ForumIntent {

    //notice informaton view 更新界面
    public static final String UPDATE_FORUMVIEW = "com.britelix.carcamera.ucam_twz.UPDATE_FORUMVIEW";

}

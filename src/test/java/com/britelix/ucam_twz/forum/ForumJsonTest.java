/*
 * Feeds the forum's JSON parsers hand-written backend replies and checks what lands in the model
 * objects: ForumDataInfo for posts, ForumUserInfo for fans, follows, notices and a profile, and
 * ForumCommentInfo for comments. Each list parser takes the reply text and an output list, appends
 * what it accepts and returns the reply's code, or 0 when the text has no code or is not a JSON
 * object. setUp records the cache path that the expected local file paths are built from. It also
 * makes user 1 the logged-in user, whose author id the post parser compares against. The
 * single-item parsers return null on any code other than 1.
 */
package com.britelix.ucam_twz.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.britelix.ucam_twz.AppPreference;
import com.britelix.utils.MainUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The forum parsers on the backend's shapes: {"code":1, "0":{...}, "1":{...}, ...}. */
@RunWith(RobolectricTestRunner.class)
public class ForumJsonTest {
    /**
     * The application context that every parser call receives.
     */
    private Context context;
    /**
     * The cache directory from MainUtils.getCachePath, which prefixes every expected video, thumb
     * and icon path below.
     */
    private String cache;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cache = MainUtils.getCachePath(context);
        // With the logged-in id set to "1", a post whose author_id is "1" counts as the user's own
        // post and gets mFollow -1.
        AppPreference.get().setUserId("1");
    }

    /**
     * Lets the replies be written with single quotes inside Java strings; every ' becomes ", so a
     * reply written this way cannot hold an apostrophe in its text.
     */
    private static String json(String s) {
        return s.replace('\'', '"');
    }

    @Test
    public void postListKeepsCompletePostsInOrder() {
        // Five entries, two of which lack their media: post 13 has an empty post_img and post 14
        // an empty video_img.
        String text = json("{'code':1,'msg':'ok',"
                + "'0':{'post_id':'11','author_id':'2','author_name':'alice','author_avatar':'https://h/a.png',"
                + "'post_type':'image','post_img':'https://h/p/11.jpg','post_thum':'http://h/t/11.jpg',"
                + "'comment_num':'3','like_num':'x','is_follow':1},"
                + "'1':{'post_id':'12','author_id':'1','author_avatar':'','post_type':'video',"
                + "'video_url':'http://h/v/12.mp4','video_img':'http://h/t/12.jpg','is_follow':0,'city':'Paris'},"
                + "'2':{'post_id':'13','author_id':'2','post_type':'image','post_img':'','post_thum':'http://h/t/13.jpg'},"
                + "'3':{'post_id':'14','author_id':'2','post_type':'video','video_url':'http://h/v/14.mp4','video_img':''},"
                + "'4':{'post_id':'15','author_id':'3','post_type':'image','post_img':'http://h/p/15.jpg','post_thum':'http://h/t/15.jpg'}}");
        List<ForumDataInfo> list = new ArrayList<ForumDataInfo>();

        // The return value is the reply's own code, 1 here, not the number of posts added.
        assertEquals(1, ForumDataInfo.getDataListFormJson(context, text, list));

        // Posts without their media (13, 14) are skipped.
        assertEquals(3, list.size());
        ForumDataInfo image = list.get(0);
        assertEquals("11", image.mID);
        assertFalse(image.isVideo());
        assertEquals("http://h/p/11.jpg", image.getDataUrl());
        assertEquals(cache + "/video/11.jpg", image.getDataPath());
        // Local files are named by the post id: the media under video with its own extension, and
        // the thumbnail under thumb with a "jpgs" suffix.
        assertEquals(cache + "/thumb/11.jpgs", image.getThumbPath());
        assertEquals("http://h/a.png", image.getUserImageUrl());
        // The avatar file is keyed by the author id (2), not the post id, so one author's posts
        // share one icon file.
        assertEquals(cache + "/icon/2.jpgs", image.getUserImagePath());
        assertEquals(3, image.mPostNum);
        // comment_num "3" parses to 3, while like_num "x" is not a number and falls back to 0
        // without failing the entry.
        assertEquals(0, image.mLikeNum);
        // With no city in the entry, mCity falls back to "中国".
        assertEquals("中国", image.mCity);
        // is_follow is kept as given when present and the post is not the user's own.
        assertEquals(1, image.mFollow);

        ForumDataInfo video = list.get(1);
        assertTrue(video.isVideo());
        assertEquals("http://h/v/12.mp4", video.getDataUrl());
        assertEquals(cache + "/thumb/12.jpgs", video.getThumbPath());
        // An empty author_avatar gives a null URL rather than an empty string.
        assertNull(video.getUserImageUrl());
        assertEquals("Paris", video.mCity);
        assertEquals(-1, video.mFollow); // the logged-in user's own post
        assertEquals("15", list.get(2).mID);
        assertEquals(-1, list.get(2).mFollow); // no is_follow
    }

    @Test
    public void postListErrorsAddNothingOrStopAtABrokenEntry() {
        List<ForumDataInfo> list = new ArrayList<ForumDataInfo>();
        // A code other than 1 is returned as is, and the entry beside it is not added.
        assertEquals(2, ForumDataInfo.getDataListFormJson(context,
                json("{'code':2,'msg':'bad token','0':{'post_id':'1'}}"), list));
        assertEquals(0, ForumDataInfo.getDataListFormJson(context, "{}", list));
        // Text with no code, or text that is not JSON at all, both return 0 and leave the list
        // untouched.
        assertEquals(0, ForumDataInfo.getDataListFormJson(context, "<html>error</html>", list));
        assertTrue(list.isEmpty());

        // An entry without post_type ends the parse; what came before is kept.
        String text = json("{'code':1,'0':{'post_id':'1','author_id':'2','post_type':'image',"
                + "'post_img':'http://h/1.jpg','post_thum':'http://h/1t.jpg'},'1':{'post_id':'2','author_id':'2'},"
                + "'2':{'post_id':'3','author_id':'2','post_type':'image','post_img':'http://h/3.jpg','post_thum':'http://h/3t.jpg'}}");
        // Entry 1 has no post_type, so parsing stops there: entry 0 is kept, entry 2 is never read
        // even though it is complete, and the code 1 is still returned.
        assertEquals(1, ForumDataInfo.getDataListFormJson(context, text, list));
        assertEquals(1, list.size());
    }

    @Test
    public void singlePostOrNullOnAnErrorCode() {
        // The single-post parser reads its fields from the top level of the reply, not from
        // numbered keys.
        ForumDataInfo info = ForumDataInfo.getDataInfoFormJson(context, json("{'code':1,'post_id':'12',"
                + "'author_id':'2','author_name':'alice','author_avatar':'','post_type':'video',"
                + "'video_url':'https://h/v/12.mp4','video_img':'https://h/t/12.jpg','like_num':'5'}"));
        assertEquals("12", info.mID);
        assertTrue(info.isVideo());
        assertEquals("http://h/v/12.mp4", info.getDataUrl());
        // Both the video link and its thumbnail are rewritten from https to http.
        assertEquals("http://h/t/12.jpg", info.getThumbUrl());
        assertEquals(5, info.mLikeNum);
        // Without is_follow the single-post parser gives 0, whereas the list parser gave -1 for
        // post 15 in the same case.
        assertEquals(0, info.mFollow);
        // is_like defaults to the String "false" when the reply leaves it out.
        assertEquals("false", info.is_like);
        assertNull(ForumDataInfo.getDataInfoFormJson(context, json("{'code':0,'msg':'no such post'}")));
        // A code of 0 gives null, and so does the text "null".
        assertNull(ForumDataInfo.getDataInfoFormJson(context, "null"));
    }

    @Test
    public void userListsByType() {
        String users = json("{'code':1,'0':{'author_id':'2','author_name':'alice','author_avatar':'https://h/2.png'},"
                + "'1':{'author_id':'3','author_name':'admin','author_avatar':''}}");
        List<ForumUserInfo> fans = new ArrayList<ForumUserInfo>();
        // The third argument picks the list kind: with 1 (fans) every user gets mFollowStatus 1,
        // and with 0 (follows) the same reply gives -1.
        assertEquals(1, ForumUserInfo.getDataListFormJson(context, users, 1, fans));
        assertEquals(2, fans.size());
        assertEquals("alice", fans.get(0).mUserName);
        assertEquals(1, fans.get(0).mFollowStatus);
        assertEquals(cache + "/icon/2.jpgs", fans.get(0).getUserImagePath());
        // An empty author_avatar gives no local path at all.
        assertNull(fans.get(1).getUserImagePath());
        List<ForumUserInfo> follows = new ArrayList<ForumUserInfo>();
        ForumUserInfo.getDataListFormJson(context, users, 0, follows);
        assertEquals(-1, follows.get(0).mFollowStatus);

        // Notices (kind 2) use other field names: user_id, name and avatar, plus notice and post
        // fields.
        String notices = json("{'code':1,"
                + "'0':{'user_id':'2','name':'alice','avatar':'','notice_time':'t','notice_type':'like','notice_content':'c','post_id':'11'},"
                + "'1':{'user_id':'3','name':'admin','avatar':'','notice_time':'t','notice_type':'delete_post','notice_content':'c','post_id':'12'},"
                + "'2':{'user_id':'3','name':'admin','avatar':'','notice_time':'t','notice_type':'other','notice_content':'c','post_id':'13'}}");
        List<ForumUserInfo> list = new ArrayList<ForumUserInfo>();
        assertEquals(1, ForumUserInfo.getDataListFormJson(context, notices, 2, list));
        assertEquals(3, list.size());
        assertEquals(1, list.get(0).mFollowStatus);
        assertEquals(3, list.get(1).mFollowStatus);
        // notice_type sets mFollowStatus: "like" gives 1, "delete_post" gives 3, and any other
        // value gives -1.
        assertEquals(-1, list.get(2).mFollowStatus);
        assertEquals("12", list.get(1).mPostid);
        // A delete_post notice keeps its post id and takes view type 3.
        assertEquals(3, list.get(1).mViewType);

        list.clear();
        // Code 3 is returned as is and nothing is added; a JSON array in place of an object
        // returns 0.
        assertEquals(3, ForumUserInfo.getDataListFormJson(context, json("{'code':3,'0':{}}"), 0, list));
        assertEquals(0, ForumUserInfo.getDataListFormJson(context, "[1,2,3]", 0, list));
        assertTrue(list.isEmpty());
    }

    @Test
    public void userInfoCountsFallBackWhenMissingOrNotNumbers() {
        // The profile reply carries no user id, so the id is passed in as the third argument and
        // stored as mUserID.
        ForumUserInfo info = ForumUserInfo.getDataInfoFormJson(context, json("{'code':1,'author_name':'tester',"
                + "'author_avatar':'https://h/1.png','post_number':'7','follower_number':'many','volume':'1024',"
                + "'vip_grade':'2'}"), "1");
        assertEquals("1", info.mUserID);
        assertEquals("http://h/1.png", info.getUserImageUrl());
        assertEquals(7, info.mPostNum);
        // post_number "7" parses to 7, while follower_number "many" falls back to 0.
        assertEquals(0, info.mFollowerNum);
        assertEquals("1024", info.mVolumeSize);
        assertEquals("", info.mTotalSize);
        // A missing total size becomes "", while a missing used size becomes "0"; volume stays the
        // String it was given.
        assertEquals("0", info.mUsedSize);
        assertEquals(2, info.mVIPLevel);
        assertNull(ForumUserInfo.getDataInfoFormJson(context, json("{'code':0,'msg':'bad token'}"), "1"));
    }

    @Test
    public void commentList() {
        // The first commenter's id is "../2", and the expected icon path keeps only "2" from it.
        String text = json("{'code':1,'0':{'comment_id':'5','comment_user_id':'../2','comment_user_name':'alice',"
                + "'comment_user_avatar':'https://h/2.png','comment_content':'nice','comment_time':'2024-01-01'},"
                + "'1':{'comment_id':'6','comment_user_id':'3','comment_user_name':'admin','comment_user_avatar':''}}");
        List<ForumCommentInfo> list = new ArrayList<ForumCommentInfo>();
        assertEquals(1, ForumCommentInfo.getDataListFormJson(context, text, list));
        assertEquals(2, list.size());
        assertEquals("nice", list.get(0).mContent);
        assertEquals("http://h/2.png", list.get(0).getUserImageUrl());
        assertEquals(cache + "/icon/2.jpgs", list.get(0).getUserImagePath()); // stays in the icon folder
        assertEquals("", list.get(1).mContent);
        // A comment without content or time gets "" and "0".
        assertEquals("0", list.get(1).mPubTime);

        list.clear();
        // Code 4 is returned and nothing is added.
        assertEquals(4, ForumCommentInfo.getDataListFormJson(context, json("{'code':4,'0':{}}"), list));
        // An entry holding only comment_id is not added, though the reply's code 1 is still
        // returned.
        assertEquals(1, ForumCommentInfo.getDataListFormJson(context, json("{'code':1,'0':{'comment_id':'5'}}"), list));
        assertTrue(list.isEmpty());
    }
}

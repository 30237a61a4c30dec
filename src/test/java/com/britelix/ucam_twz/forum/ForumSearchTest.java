/*
 * Drives the forum search screen with a logged-in user. The keyword chips load first. A search
 * with no hits only raises a toast. A broad search fills the list eight rows at a time, and a pull
 * on the refresh layout appends the next page. A later typed search or a chip tap replaces the
 * rows instead of adding to them. Loads finish asynchronously, so each step polls with waitFor
 * before it checks a view.
 */
package com.britelix.ucam_twz.forum;

import static com.britelix.ucam_twz.TestSupport.loginAs;
import static com.britelix.ucam_twz.TestSupport.waitFor;
import static com.britelix.ucam_twz.forum.ForumLists.count;
import static com.britelix.ucam_twz.forum.ForumLists.pull;
import static com.britelix.ucam_twz.forum.ForumLists.row;
import static com.britelix.ucam_twz.forum.ForumRecommendTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.britelix.ucam_twz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Search: popular keywords, results with load more, and a new search that replaces them. */
@RunWith(RobolectricTestRunner.class)
public class ForumSearchTest {

    @Test
    public void searchByKeywordAndByChip() throws Exception {
        loginAs("tester");
        ForumSearchActivity act = Robolectric.buildActivity(ForumSearchActivity.class).setup().get();
        final GridView marks = act.findViewById(R.id.search_mark);
        // The chip grid is filled by a background load, so the test waits for all eight keywords
        // before it reads the first one.
        waitFor(() -> count(marks) == 8);
        assertEquals("sunset", marks.getAdapter().getItem(0));
        assertEquals(View.VISIBLE, act.findViewById(R.id.search_mark_ll).getVisibility());

        EditText edit = act.findViewById(R.id.search_edittext);
        final ListView list = act.findViewById(R.id.search_listview);
        edit.setText("zzz");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no hits shows only in the toast, and the refresh wrapper holding the
        // result list stays hidden.
        waitFor(() -> "无相关内容，换个关键词试试吧".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, act.findViewById(R.id.search_refresh).getVisibility());

        // "e" is in every author's name: 20 public posts, 8 a page
        edit.setText("e");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> count(list) == 8);
        // Once a search returns rows, the box is cleared and the chip area hidden, so the keyword
        // lives on only in the results.
        assertEquals("", edit.getText().toString());
        assertEquals(View.GONE, act.findViewById(R.id.search_mark_ll).getVisibility());
        // Pulling the refresh layout loads page two and appends it: 8 + 8 = 16 rows.
        pull((ViewGroup) act.findViewById(R.id.search_refresh), false);
        waitFor(() -> count(list) == 16);

        // a new search shows only its own results
        edit.setText("sunset");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waiting for fewer than 16 rows ends as soon as the old rows are replaced. The exact
        // count of 2 is checked right after.
        waitFor(() -> count(list) < 16);
        assertEquals(2, count(list));
        assertEquals("Sunset again, could not resist", text(row(list, 0), R.id.user_context));
        // The like and unlike round trip is shared with the recommend tests and runs here on the
        // first search result.
        ForumRecommendTest.likeAndUnlike(list, 0);

        int rain = 1;
        assertEquals("rain", marks.getAdapter().getItem(rain));
        // The chip at position 1 must be "rain"; clicking it searches at once. The count is 2 both
        // before and after, so the wait is on the first row's text instead.
        marks.performItemClick(null, rain, rain);
        waitFor(() -> "Bridge crossing in heavy rain".equals(text(row(list, 0), R.id.user_context)));
        assertEquals(2, count(list));
    }
}

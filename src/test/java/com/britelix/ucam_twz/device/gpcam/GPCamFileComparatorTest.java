/*
 * Checks that GPCamFileComparator puts camera files in descending order of the number in their
 * name, whatever the prefix or extension. Items carry only mName, so the comparator needs nothing
 * else. For example, LOCK0010 (10) comes before SOS00009 (9), MOVI0002 (2) and PICT0001 (1).
 */
package com.britelix.ucam_twz.device.gpcam;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPCamFileComparatorTest {
    private static GPCamFileListItem file(String name) {
        GPCamFileListItem item = new GPCamFileListItem();
        item.mName = name;
        return item;
    }

    @Test
    public void newestNumberFirstWhateverThePrefix() {
        List<GPCamFileListItem> files = new ArrayList<GPCamFileListItem>();
        files.add(file("MOVI0002.mov"));
        files.add(file("LOCK0010.mov"));
        files.add(file("PICT0001.jpg"));
        files.add(file("SOS00009.mov"));
        Collections.sort(files, new GPCamFileComparator());
        assertEquals("LOCK0010.mov", files.get(0).mName);
        assertEquals("SOS00009.mov", files.get(1).mName);
        assertEquals("MOVI0002.mov", files.get(2).mName);
        assertEquals("PICT0001.jpg", files.get(3).mName);
    }
}

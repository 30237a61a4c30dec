/*
 * Checks two MainUtils file helpers on temporary folders: deleteCacheFiles, which trims a folder
 * down to its newest files, and checkMd5, which compares a file's digest with a hex string.
 */
package com.britelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deleteCacheFilesKeepsTheNewestFiles() throws IOException {
        File dir = tmp.newFolder("thumb");
        long now = System.currentTimeMillis();
        // Created newest first, so neither name nor creation order matches the age order.
        String[] names = {"e", "a", "d", "b", "c"};
        // These are ages in minutes for the names above: e is 1 minute old, d is 2, c is 3, b is 4
        // and a is 5. Keeping 2 must therefore leave e and d.
        long[] ages = {1, 5, 2, 4, 3};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            Files.write(f.toPath(), new byte[] {1});
            assertTrue(f.setLastModified(now - ages[i] * 60000));
        }
        File sub = new File(dir, "sub");
        // The result (d, e and sub) shows that the folder is left in place and that it does not
        // take one of the 2 places kept for files.
        assertTrue(sub.mkdir());

        MainUtils.deleteCacheFiles(dir.getPath(), 2);

        String[] left = dir.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("d", "e", "sub"), Arrays.asList(left));
        MainUtils.deleteCacheFiles(dir.getPath(), 2);
        // A second call on a folder already at its limit deletes nothing.
        assertEquals(3, dir.list().length);
    }

    @Test
    public void checkMd5ComparesTheFileDigest() throws IOException {
        File f = tmp.newFile("fw.bin");
        Files.write(f.toPath(), "hello".getBytes("US-ASCII"));
        String md5 = "5d41402abc4b2a76b9719d911017c592";

        assertTrue(MainUtils.checkMd5(f.getPath(), md5));
        // Upper-case hex is accepted as well. A digest that differs in its last digit is rejected,
        // and a missing file or an empty expected value gives false instead of an exception.
        assertTrue(MainUtils.checkMd5(f.getPath(), md5.toUpperCase()));
        assertFalse(MainUtils.checkMd5(f.getPath(), "5d41402abc4b2a76b9719d911017c593"));
        assertFalse(MainUtils.checkMd5(new File(tmp.getRoot(), "none.bin").getPath(), md5));
        assertFalse(MainUtils.checkMd5(f.getPath(), ""));
    }
}

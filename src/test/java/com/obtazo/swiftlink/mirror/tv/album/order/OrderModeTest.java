/*
 * Checks the slideshow order modes picked by stored value. Values 0, 1 and 2 give orders that
 * cycle forward, backward and at random through a list of files, and an unknown value falls back
 * to Ascending. An order removes files that no longer exist from the very list it was given, and
 * returns null once that list is empty.
 */
package com.obtazo.swiftlink.mirror.tv.album.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The slideshow's order modes (the album setting "order mode" picks one by its stored value). */
@RunWith(RobolectricTestRunner.class)
public class OrderModeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void modesLoopThroughTheAlbumAndSkipRemovedFiles() throws Exception {
        File a = tmp.newFile("a.jpg");
        File b = tmp.newFile("b.jpg");
        File c = tmp.newFile("c.jpg");

        // Each order gets its own copy of the list. The fourth call shows the wrap: a, b, c, then
        // a again.
        OrderBase<File> ascending = OrderMode.fromValue(0).getOrder(new ArrayList<>(Arrays.asList(a, b, c)));
        assertEquals(Arrays.asList(a, b, c, a), Arrays.asList(ascending.getNextFile(), ascending.getNextFile(),
                ascending.getNextFile(), ascending.getNextFile()));

        OrderBase<File> descending = OrderMode.fromValue(1).getOrder(new ArrayList<>(Arrays.asList(a, b, c)));
        // Descending starts at the end and wraps the same way: c, b, a, then c.
        assertEquals(Arrays.asList(c, b, a, c), Arrays.asList(descending.getNextFile(), descending.getNextFile(),
                descending.getNextFile(), descending.getNextFile()));

        List<File> files = new ArrayList<>(Arrays.asList(a, b, c));
        OrderBase<File> random = OrderMode.fromValue(2).getOrder(files);
        for (int i = 0; i < 20; i++) {
            // Only membership is checked, since the random sequence is not fixed.
            assertTrue(files.contains(random.getNextFile()));
        }

        // A stored value out of range means ascending.
        assertEquals(OrderMode.Ascending, OrderMode.fromValue(7));

        // A file deleted meanwhile leaves the album; once none is left there is no next file.
        List<File> album = new ArrayList<>(Arrays.asList(a, b));
        // The order is given the album list itself, not a copy, so removing the deleted a shows up
        // in album.
        OrderBase<File> order = OrderMode.Ascending.getOrder(album);
        assertTrue(a.delete());
        assertEquals(b, order.getNextFile());
        assertEquals(Arrays.asList(b), album);
        assertTrue(b.delete());
        // With both files gone the list is empty and the order returns null instead of a file.
        assertNull(order.getNextFile());
    }
}

/*
 * Checks how LocationSet writes and reads its text line, how it orders sets, and that it rejects a
 * line without tabs.
 */
package edu.welbetor.khoran.extractSubHMM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class LocationSetTest {
  @Test
  public void writtenLineReadsBack() throws IOException {
    LocationSet written = new LocationSet("seq", 35.5, new int[][] {{10, 11}, {-1, -1}});
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    written.write(out);
    LocationSet read = new LocationSet();
    // The same written line is read twice, once with the two-argument read and once with the
    // one-argument read. The name is checked after the first read and the score after the second.
    assertTrue(read.read(new BufferedReader(new StringReader(out.toString())), true));
    assertEquals("seq", read.getName());
    assertArrayEquals(written.getProfileLocations(), read.getProfileLocations());
    assertTrue(read.read(new BufferedReader(new StringReader(out.toString()))));
    // A delta of zero demands the exact score back.
    assertEquals(35.5, read.getScore(), 0);
    assertArrayEquals(written.getProfileLocations(), read.getProfileLocations());
  }

  @Test
  public void compareToSkipsUnfoundStarts() {
    LocationSet unfoundFirst = new LocationSet(0, new int[][] {{-1, -1}, {5, 3}});
    LocationSet later = new LocationSet(0, new int[][] {{2, 3}, {9, 3}});
    // Index 0 is passed over because one of its starts is -1, so index 1 decides: 5 < 9 gives -1.
    assertEquals(-1, unfoundFirst.compareTo(later));
    assertEquals(1, later.compareTo(unfoundFirst));
  }

  @Test(expected = IOException.class)
  public void lineWithoutTabIsRejected() throws IOException {
    // The fields are separated by spaces, not tabs.
    new LocationSet().read(new BufferedReader(new StringReader("seq 35.5 10,11")));
  }
}

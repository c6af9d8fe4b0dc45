/*
 * Checks that FilterProfile, built from the test.hmm resource, finds the start and length of each
 * conserved run in a sequence, and scores a sequence holding those runs well above an unrelated
 * one. It also checks that a minimum length of zero is rejected.
 */
package edu.welbetor.khoran.extractSubHMM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;

import org.junit.Test;

public class FilterProfileTest {
  /**
   * Going through a URI turns escaped characters in the resource's location, such as %20, back
   * into a plain file path.
   */
  private static final String MODEL =
      new File(URI.create(FilterProfileTest.class.getResource("/test.hmm").toString())).getPath();

  /** test.hmm's conserved runs GATTACAGCCT and TGCAGGTCCAT, placed at 10 and 29 */
  @Test
  public void locatesSubProfilesInSequence() {
    FilterProfile filter = new FilterProfile(MODEL, 3);
    filter.setMinLength(10);
    // Locations are 0-based: the six t's plus ACGT are ten residues, so GATTACAGCCT starts at 10.
    LocationSet found = filter.getProfileLocations("ttttttACGTGATTACAGCCTCATGCATGTGCAGGTCCATACGT");
    assertArrayEquals(new int[][] {{10, 11}, {29, 11}}, found.getProfileLocations());
    double unrelated = filter.score("cgtacgatcgatcgtagctagctagcgatgcgatcgatcgatgc").getScore();
    // The sequence holding both runs must beat the unrelated one by more than 20.
    assertTrue(found.getScore() > unrelated + 20);
    // five inserted residues before the second run move it, and only it, to 34
    found = filter.getProfileLocations("ttttttACGTGATTACAGCCTCATGCcccccATGTGCAGGTCCATACGT");
    assertArrayEquals(new int[][] {{10, 11}, {34, 11}}, found.getProfileLocations());
  }

  @Test(expected = IllegalArgumentException.class)
  public void minLengthMustBePositive() {
    new FilterProfile(MODEL).setMinLength(0);
  }
}

package edu.welbetor.khoran.extractSubHMM;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 * One sequence's full-model score plus, per sub-profile, a {start, length} pair where {-1,-1}
 * means not found.
 */
public class LocationSet implements Comparable<LocationSet> {
  private static final Logger log = Logger.getLogger(LocationSet.class);

  String name;
  double score;
  /**
   * given a list of profiles, for each profile a list of pairs describes i) the start of the profile,
   * in sequence coordinates, and ii) the length of the profile.
   */
  int[][] profileLocations;

  public LocationSet() {}

  public LocationSet(String name, double score, int[][] profileLocations) {
    this.name = name;
    this.score = score;
    this.profileLocations = profileLocations;
  }

  public LocationSet(double score, int[][] profileLocations) {
    this("", score, profileLocations);
  }

  public void setScore(double score) {
    this.score = score;
  }

  public void setProfileLocations(int[][] profileLocations) {
    this.profileLocations = profileLocations;
  }

  public void setName(String name) {
    this.name = name;
  }

  public double getScore() {
    return score;
  }

  /**
   * given a list of profiles, for each profile a list of pairs describes i) the start of the profile,
   * in sequence coordinates, and ii) the length of the profile.
   */
  public int[][] getProfileLocations() {
    return profileLocations;
  }

  public String getName() {
    return name;
  }

  /**
   * Does not skip -1 starts, so an unfound profile after a found one breaks the order.
   */
  public boolean inOrder() {
    for (int i = 1; i < profileLocations.length; i++)
      if (profileLocations[i - 1][0] > profileLocations[i][0])
        return false;
    return true;
  }

  /**
   * Ensure all positions are within the given length
   * 
   * @param seq
   * @return
   */
  public boolean isConsistant(String seq) {
    int len = seq.length();
    for (int[] coord : profileLocations)
      if (coord[0] >= len)
        return false;
    return true;
  }

  @Override
  public String toString() {
    DecimalFormat df = new DecimalFormat("#.###");
    return name + " " + df.format(score) + "  " + Arrays.deepToString(profileLocations);
  }

  /**
   * Compares starts position by position, ignoring pairs where either side is -1; this ordering is
   * not transitive, so it is not a strict total order for sorting.
   */
  public int compareTo(LocationSet o) {
    for (int i = 0; i < profileLocations.length && i < o.getProfileLocations().length; i++) {
      if (profileLocations[i][0] != -1 && o.getProfileLocations()[i][0] != -1) {

        if (profileLocations[i][0] < o.getProfileLocations()[i][0])
          return -1;
        else if (profileLocations[i][0] > o.getProfileLocations()[i][0])
          return 1;
      }
    }
    return 0;
  }

  public static final Comparator<LocationSet> byScore() {
    return new Comparator<LocationSet>() {
      public int compare(LocationSet o1, LocationSet o2) {
        return Double.compare(o1.getScore(), o2.getScore());
      }
    };
  }

  /**
   * Line format: name, tab, score, then one tab-separated comma-joined block per profile. The
   * stream is flushed but not closed.
   */
  public void write(OutputStream os) throws IOException {
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os),
                                            (int) Math.pow(2, 20));
    out.append(name + "\t" + score);
    for (int i = 0; i < profileLocations.length; i++) {
      out.append("\t");
      for (int j = 0; j < profileLocations[i].length; j++) {
        out.append(profileLocations[i][j] + "");
        if (j + 1 < profileLocations[i].length)
          out.append(",");
      }
    }
    out.append("\n");
    out.flush();
  }

  /**
   * Returns false at end of input; reads exactly one line.
   */
  public boolean read(BufferedReader in) throws IOException {
    return read(in, false);
  }

  public boolean read(BufferedReader in, boolean excludeScore) throws IOException {
    String line = in.readLine();
    if (line == null)
      return false;

    String[] t1 = line.split("\t");
    if (t1.length < 2)
      throw new IOException("invalid format: " + line);
    name = t1[0];

    if (!excludeScore)
      score = Double.parseDouble(t1[1]);

    profileLocations = new int[t1.length - 2][];
    for (int i = 2; i < t1.length; i++) {
      String[] t2 = t1[i].split(",");
      // Each block needs at least 2 numbers; without a score only the first two are parsed, with a
      // score all are parsed.
      if (t2.length < 2)
        throw new IOException("invalid location block: " + t1[i]);

      profileLocations[i - 2] = new int[t2.length];

      for (int j = 0; j < (excludeScore ? 2 : t2.length); j++)
        profileLocations[i - 2][j] = Integer.parseInt(t2[j]);

    }
    return true;
  }
}

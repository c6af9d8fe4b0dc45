package edu.welbetor.khoran.extractSubHMM;

import edu.ucf.cs.hmm.visualizer.Hmm;
import edu.ucf.cs.hmm.visualizer.InvalidFormatException;
import edu.ucf.cs.hmm.visualizer.LogoPanel;
import edu.ucf.cs.hmm.visualizer.P7Trace;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Splits one profile HMM into sub-profiles by finding runs of nodes whose smoothed logo height
 * stays above the overall average, and maps those runs back onto sequence alignments.
 */
public class FilterProfile {
  private static final Logger log = Logger.getLogger(FilterProfile.class);

  double threshold = 0.0;
  int minLength = 10,// smallest allowable profile length
      smoothness;
  String filename;
  double[][] averageHeights;
  List<Hmm> subProfiles = null;
  /**
   * coordinates (start,end) for sub profiles in final model cooredinates
   */
  int[][] finalCutPoints = null;
  /**
   * signals if some recomputation is necessary
   */
  boolean regenerateData = true;

  public FilterProfile(String filename) {
    this(filename, 3);
  }

  public FilterProfile(String filename, int smoothness) {
    this.filename = filename;
    this.smoothness = smoothness;
  }

  public void setMinLength(int minLength) {
    if (minLength > 0) {
      this.minLength = minLength;
      regenerateData = true;
    } else
      throw new IllegalArgumentException("minLength must be positive: " + minLength);
  }

  public void setSmoothing(int sm) {
    smoothness = sm;
    regenerateData = true;
  }

  /**
   * Results are cached until a setter sets regenerateData; each sub-profile is cut from a fresh
   * read of the file because cutHmm deletes states in place.
   */
  public List<Hmm> getSubProfiles() {
    if (!regenerateData)
      return subProfiles;

    subProfiles = new LinkedList<Hmm>();
    Hmm profile = readHmm(filename);
    double heights[] = LogoPanel.getHeights(profile);

    // Heights are compared against their own average, so threshold 0.0 here means "above the
    // profile mean".
    finalCutPoints = findCutPoints_smooth(heights, smoothness);

    for (int[] cutPoint : finalCutPoints) {
      profile = readHmm(filename);
      cutHmm(profile, cutPoint);
      subProfiles.add(profile);
    }
    regenerateData = false;
    return subProfiles;
  }

  /**
   * return the location of sub-hmms in the sequence by aligning the entire hmm to the sequence and then
   * projected the sub-hmm coordinates onto the scores.
   * 
   * @param sequence one sequence to score
   * @return the alignment score of the full hmm to the full sequence
   */
  public LocationSet score(String sequence) {
    return getProfileLocations(sequence);
  }

  /**
   * return the location of sub-hmms in the sequence by aligning the entire hmm to the sequence and then
   * projected the sub-hmm coordinates onto the scores.
   * 
   * @param sequence one sequence to score
   * @return the alignment score of the full hmm to the full sequence
   */
  public LocationSet getProfileLocations(String sequence) {
    // Fills subProfiles and finalCutPoints, which the loop below depends on.
    if (regenerateData)
      getSubProfiles();

    Hmm profile = readHmm(filename);
    int[][] coords = new int[subProfiles.size()][];
    int beginPos = -1;
    // The full model is aligned once; sub-profile positions are then read from that single trace.
    P7Trace tr = profile.doAlign(sequence);

    for (int i = 0; i < tr.statetype.length; i++) {
      if (tr.statetype[i] == 6) {// begin state
        beginPos = i;
        break;
      }
    }
    if (beginPos == -1)
      throw new IllegalStateException("no begin state (B) found");

    log.trace("begin pos: " + beginPos + "   num cuts: " + finalCutPoints.length);

    // c must stay in step with finalCutPoints so coords[c] pairs with subProfiles in order.
    int c = -1;
    for (int[] cut : finalCutPoints) {
      c++;
      int[] location = new int[] {-1, -1};
      // find start (1 = match state, 3 = insert state) among the states of the cut's nodes; nodeidx
      // is 1-based, and the insert after the cut's last node lies outside it
      for (int s = beginPos + 1; s < tr.statetype.length; s++) {
        if ((tr.statetype[s] == 1 || tr.statetype[s] == 3 && tr.nodeidx[s] < cut[1])
            && insideCut(tr.nodeidx[s] - 1, cut)) {
          // Converts 1-based trace positions to 0-based sequence starts.
          location[0] = tr.pos[s] - 1;
          break;
        }
      }

      if (location[0] != -1) {
        // find end
        for (int e = tr.statetype.length - 1; e > beginPos; e--) {
          if ((tr.statetype[e] == 1 || tr.statetype[e] == 3 && tr.nodeidx[e] < cut[1])
              && insideCut(tr.nodeidx[e] - 1, cut)) {
            // Stores a length rather than an end: last 1-based position minus the 0-based start,
            // e.g. start 4 and last position 10 gives length 6.
            location[1] = tr.pos[e] - location[0];
            break;
          }
        }
        log.trace(" found cut " + Arrays.toString(cut) + " at " + Arrays.toString(location));
        coords[c] = location;
      } else {// no match or insert states found in cut area
        log.trace("no match or insert found for cut " + Arrays.toString(cut));
        // Cuts aligned only to delete states get {-1,-1}, which compareTo skips.
        coords[c] = new int[] {-1, -1};
      }
    }
    return new LocationSet(tr.score, coords);
  }

  /**
   * @param heights
   * @param width
   * @return list if (start pos, end pos) for each profile. +1 is required to get java array indexes.
   */
  private int[][] findCutPoints(double[] heights, final int width) {
    ArrayList<int[]> cutPoints = new ArrayList<int[]>();
    int start = -1;
    boolean inCut = false;
    for (int i = 0; i < heights.length; i++) {
      if (inCut && heights[i] < threshold) {
        int end = i;
        inCut = false;
        if ((end - start) >= minLength) {
          cutPoints.add(new int[] {start, end + (width - 1)});
        }

      } else if (!inCut && heights[i] > threshold) {
        start = i;
        inCut = true;
      }

    }
    // A run still open at the end is kept, ending at heights.length, without the window widening.
    if (inCut == true && (heights.length - start) >= minLength)
      cutPoints.add(new int[] {start, heights.length});
    return cutPoints.toArray(new int[][] {});
  }

  /**
   * average height answer has to be shifted so that values to left which are left from the given window
   * is aligned to the window
   * 
   * @param heights
   * @param smoothness
   * @return list if (start pos, end pos) for each profile. +1 is required to get java array indexes.
   */
  private int[][] findCutPoints_smooth(double[] heights, final int smoothness) {
    double diag[] = new double[heights.length];
    double sum = 0;
    double totalAverage = avg(heights);

    for (int j = 0; j < smoothness && j < heights.length; j++)
      sum += heights[j];
    // Divides by smoothness even when fewer values were summed, so a profile shorter than the
    // window gets a lowered first value.
    diag[0] = sum / smoothness - totalAverage;

    // Entries from heights.length-smoothness onward stay 0 and so never start or close a run.
    for (int i = 1; i < heights.length - smoothness; i++) {
      sum -= heights[i - 1];
      sum += heights[i + smoothness - 1];
      diag[i] = sum / smoothness - totalAverage;
    }

    return cleanUpEdges(heights, findCutPoints(diag, smoothness));
  }

  /**
   * trim off small heights on edges of cut.
   * 
   * @param heights
   * @param cutPoints
   * @return
   */
  private int[][] cleanUpEdges(double[] heights, final int[][] cutPoints) {
    double noiseCutoff = 0.5;
    for (int[] cut : cutPoints) {
      double max = 0;
      for (int i = cut[0]; i < cut[1]; i++)
        if (heights[i] > max)
          max = heights[i];

      while (heights[cut[0]] < noiseCutoff * max
          && cut[1] - cut[0] > minLength + 1)// +1 here for profile node indexes,
                                             // not hmm indexes
        cut[0]++;
      while (heights[cut[1] - 1] < noiseCutoff * max && cut[1] - cut[0] > minLength + 1)
        cut[1]--;
    }
    return cutPoints;
  }

  /**
   * Keeps only nodes cutPoint[0]..cutPoint[1]-1 (0-based). The begin-to-first-match probability is
   * saved and restored because deleting states changes it.
   */
  public static void cutHmm(Hmm profile, int[] cutPoint) {
    double bm = profile.begin[1];
    // +1 is required here since delete state 1 starts at hmm index 1,
    // but our cut points are in profile node indexes, which start
    // at 0.
    for (int i = 1; i < cutPoint[0] + 1; i++)// delete nodes before
      profile.deleteState(1, null);

    // After the leading deletes, the wanted nodes start at index 1, so trailing nodes are deleted
    // from just past the target length.
    while (profile.M > cutPoint[1] - cutPoint[0])
      // 1+ is needed here, again, for profile node to hmm indexes
      profile.deleteState(cutPoint[1] - cutPoint[0] + 1, null);
    profile.begin[1] = bm;
  }

  /**
   * set all emmssions to equal values for positions not inside a cut.
   * 
   * @param profile
   * @param cutPoints
   * @return
   */
  private Hmm zeroProfile(Hmm profile, int[][] cutPoints) {
    double[] background = profile.nullModel;
    double[] uniformTransitions = profile.t[1];// not really uniform yet.
    int removed = 0;
    for (int i = 1; i <= profile.M; i++) {
      if (!insideCut(i, cutPoints)) {
        removed++;
        profile.mat[i] = background.clone();// insert with null probabilities

        if (i < profile.M)
          profile.t[i] = uniformTransitions.clone();
      }
    }
    profile.nseq = removed;

    return profile;
  }

  /**
   * Cuts are half-open: start inclusive, end exclusive.
   */
  public static final boolean insideCut(int pos, int[]... cuts) {
    for (int[] cut : cuts) {
      if (pos >= cut[0] && pos < cut[1])
        return true;
    }
    return false;
  }

  /**
   * A[i][j] is the mean of heights i..j minus the overall mean; uses O(n^2) memory.
   */
  private double[][] computeAverageHeights(double[] heights) {
    double[][] A = new double[heights.length][heights.length];
    double totalAverage = avg(heights);
    log.debug("total average: " + totalAverage);
    log.debug(Arrays.toString(heights));
    for (int i = 0; i < A.length; i++) {
      double sum = 0;
      for (int j = i; j < A.length; j++) {
        sum += heights[j];
        A[i][j] = sum / (j - i + 1) - totalAverage;
      }
    }
    return A;
  }

  /**
   * Read failures are logged and rethrown as IllegalArgumentException, so no caller goes on with an
   * empty or partially read Hmm.
   */
  private Hmm readHmm(String filename) {
    Hmm profile = new Hmm();
    try {
      profile.read(filename);
    } catch (InvalidFormatException e) {
      log.error("bad file format: " + e, e);
      throw new IllegalArgumentException(e);
    } catch (IOException e) {
      log.error("could not read hmm from file " + filename + ": " + e, e);
      throw new IllegalArgumentException(e);
    } catch (Exception e) {
      log.error("failed to load " + filename + ": " + e, e);
      throw new IllegalArgumentException(e);
    }
    return profile;
  }

  private void writeStats(int[][] cutPoints, int numStates) {
    int numPositions = 0;
    for (int[] cutPoint : cutPoints)
      numPositions += cutPoint[1] - cutPoint[0];

    log.info(filename + ":  num profiles: " + cutPoints.length + ", avg length: "
             + ((double) numPositions / cutPoints.length) + ", total positions: " + numPositions
             + " percent: " + ((double) numPositions / numStates));
  }

  private String cutToString(double[] heights, int[] cut) {
    DecimalFormat df = new DecimalFormat("#.##");
    StringBuilder sb = new StringBuilder();
    for (int i = cut[0]; i < cut[1]; i++)
      sb.append(df.format(heights[i]) + " ");
    return sb.toString();
  }

  private void writeAverages(double[][] averages) {
    try {
      BufferedWriter br = new BufferedWriter(new FileWriter("averageHeights"));
      for (double[] row : averageHeights) {
        for (int i = 0; i < row.length; i++) {
          br.write("" + row[i]);
          if (i + 1 < row.length)
            br.write("\t");
        }
        br.newLine();
      }
      br.close();
    } catch (IOException e) {
      log.error(e, e);
    }
  }

  private final double avg(double[] values) {
    double sum = 0.0;
    for (int i = 0; i < values.length; i++)
      sum += values[i];
    // An empty array gives NaN.
    return sum / values.length;
  }
}

package edu.welbetor.khoran.extractSubHMM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucf.cs.hmm.visualizer.Hmm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command line's modes, run in target/. test.hmm has 38 nodes; its conserved runs are the
 * 0-based nodes 4..14 and 23..33.
 */
public class MainTest {
  private static String model;
  private static Hmm source;

  @BeforeClass
  public static void split() throws Exception {
    model = new File(MainTest.class.getResource("/test.hmm").toURI()).getPath();
    // The source is read before anything runs, so the cuts are compared against the untouched
    // model.
    source = read(model);
    // Main.main can split only once in a JVM: it shuts the shared pool down.
    Main.main(new String[] {"-l", "10", "-m", "3", "missing.hmm", model});
  }

  /** A missing file among the others is logged and passed over. */
  @Test
  public void splitWritesOneProfilePerConservedRun() throws Exception {
    // Outputs are named after the input with -0, -1, … added, and land in the working directory.
    assertNodes(read("test-0.hmm"), 4, 11);
    assertNodes(read("test-1.hmm"), 23, 11);
    // test.hmm has only two conserved runs, so there is no third file.
    assertFalse(new File("test-2.hmm").exists());
  }

  @Test
  public void cutKeepsStartToEndInclusive() throws Exception {
    // Cutting test.hmm itself would write test-0.hmm over the split's output, so a copy named
    // cut.hmm is cut instead.
    Files.copy(Paths.get(model), Paths.get("cut.hmm"), StandardCopyOption.REPLACE_EXISTING);
    Main.main(new String[] {"-c", "5,14", "cut.hmm"});
    // 5 and 14 are 0-based and inclusive: 14 - 5 + 1 = 10 nodes, starting at source node 5.
    assertNodes(read("cut-0.hmm"), 5, 10);
  }

  @Test
  public void logoHasOneColumnPerNode() throws Exception {
    Main.main(new String[] {"-p", model});
    // 38 nodes at 40 pixels a column gives 1520. The image is named after the model file and
    // written to the working directory.
    assertEquals(38 * 40, ImageIO.read(new File("test.hmm.png")).getWidth());
  }

  @Test
  public void splitWithoutLengthPrintsUsageAndFails() throws Exception {
    // This runs in its own process, so the exit status and stderr can be checked without this JVM
    // ending.
    Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                                      System.getProperty("java.class.path"),
                                      Main.class.getName(), "-m", "3", model).start();
    // Stderr is drained before waitFor so the child cannot block on a full pipe.
    String err = new String(main.getErrorStream().readAllBytes());
    assertEquals(1, main.waitFor());
    // Passing err as the message shows the actual output when the check fails.
    assertTrue(err, err.startsWith("no length (l) given") && err.contains("usage: Main"));
  }

  /** the cut's nodes are the source's 0-based nodes first..first+length-1 */
  private static void assertNodes(Hmm cut, int first, int length) {
    assertEquals(length, cut.M);
    // mat is indexed 1..M, so 0-based node first+k-1 is source.mat[first + k].
    for (int k = 1; k <= length; k++)
      assertArrayEquals(source.mat[first + k], cut.mat[k], 1e-9);
  }

  private static Hmm read(String file) throws Exception {
    Hmm hmm = new Hmm();
    hmm.read(file);
    return hmm;
  }
}

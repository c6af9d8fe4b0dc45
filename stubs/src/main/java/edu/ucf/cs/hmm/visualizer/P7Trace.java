// Our own replacement of the edu.ucf.cs.hmm.visualizer library, which no registry serves (see stubs/ in README.md).
package edu.ucf.cs.hmm.visualizer;

/**
 * One path through a model's Plan7 states, from S to T, as Hmm.doAlign finds it.
 */
public class P7Trace {
  /** 1 M, 2 D, 3 I, 4 S, 5 N, 6 B, 7 E, 8 C, 9 T, in path order */
  public int[] statetype;
  /** the 1-based residue that each state emitted, 0 where none */
  public int[] pos;
  /** the 1-based node of each M, D or I state, 0 for the others */
  public int[] nodeidx;
  /** bits: log2 odds of the path against the null model */
  public double score;
}

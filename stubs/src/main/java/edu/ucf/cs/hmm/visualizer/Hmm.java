// Our own replacement of the edu.ucf.cs.hmm.visualizer library, which no registry serves (see stubs/ in README.md).
package edu.ucf.cs.hmm.visualizer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A profile HMM in HMMER2's ASCII save format, held as probabilities. Per-node arrays are indexed
 * 1..M; index 0 is unused.
 */
public class Hmm {
  private static final double NONE = Double.NEGATIVE_INFINITY;

  public int M;
  public String acc;
  public int nseq;
  /** B->M_k */
  public double[] begin;
  /** node k's transitions m->m m->i m->d i->m i->i d->m d->d */
  public double[][] t;
  /** node k's match emissions, in alphabet order */
  public double[][] mat;
  /** background probabilities */
  public double[] nullModel;

  String alphabet;
  private double[][] ins;
  /** M_k->E */
  private double[] end;
  /** per node: map column (null when there is no map), RF and CS annotation */
  private String[][] annot;
  /** N->B N->N E->C E->J C->T C->C J->B J->J */
  private double[] xt;
  /** the null model's self loop and end */
  private double[] nult;
  /** B->D1 */
  private double beginDelete;
  /** the lines before the nodes, as read; LENG, ACC, NSEQ and NULE are written from the fields */
  private final List<String> header = new ArrayList<String>();

  public void read(String file) throws IOException, InvalidFormatException {
    BufferedReader in = new BufferedReader(new FileReader(file));
    try {
      String line = in.readLine();
      if (line == null || !line.startsWith("HMMER2.0"))
        throw new InvalidFormatException(file + ": no HMMER2.0 model");
      for (; !line.startsWith("HMM "); line = in.readLine()) {
        header.add(line);
        String[] f = line.trim().split("\\s+");
        if (f[0].equals("ACC"))
          acc = f[1];
        else if (f[0].equals("LENG"))
          M = Integer.parseInt(f[1]);
        else if (f[0].equals("NSEQ"))
          nseq = Integer.parseInt(f[1]);
        else if (f[0].equals("XT"))
          xt = probs(f, f.length - 1, null);
        else if (f[0].equals("NULT"))
          nult = probs(f, 2, null);
        else if (f[0].equals("NULE"))
          nullModel = probs(f, f.length - 1, uniform(f.length - 1));
      }
      header.add(line);
      header.add(in.readLine());// transition names
      alphabet = line.substring(3).replaceAll("\\s", "");
      int n = alphabet.length();
      beginDelete = probs(fields(in), 2, null)[1];// B->M1 * B->D1: the fields after the first
      mat = new double[M + 1][];
      ins = new double[M + 1][];
      t = new double[M + 1][];
      begin = new double[M + 1];
      end = new double[M + 1];
      annot = new String[M + 1][];
      for (int k = 1; k <= M; k++) {
        String[] m = fields(in), i = fields(in), tr = fields(in);
        mat[k] = probs(m, n, nullModel);
        ins[k] = probs(i, n, nullModel);
        double[] moves = probs(tr, 9, null);
        t[k] = Arrays.copyOf(moves, 7);
        begin[k] = moves[7];
        end[k] = moves[8];
        annot[k] = new String[] {m.length > n + 1 ? m[n + 1] : null, i[0], tr[0]};
      }
    } catch (RuntimeException e) {
      throw new InvalidFormatException(file + ": " + e);
    } finally {
      in.close();
    }
  }

  public void write(String file) throws IOException {
    PrintWriter out = new PrintWriter(new FileWriter(file));
    for (String line : header) {
      String key = line.split("\\s+")[0];
      if (key.equals("ACC"))
        continue;
      out.println(key.equals("LENG") ? "LENG  " + M
          : key.equals("NSEQ") ? "NSEQ  " + nseq
          : key.equals("NULE") ? "NULE  " + scores(nullModel, uniform(nullModel.length)) : line);
      if (key.equals("NAME") && acc != null)
        out.println("ACC   " + acc);
    }
    out.println("        " + scores(new double[] {begin[1], 0, beginDelete}, null));
    for (int k = 1; k <= M; k++) {
      out.println(String.format(" %5d ", k) + scores(mat[k], nullModel)
                  + (annot[k][0] == null ? "" : String.format("%5s", annot[k][0])));
      out.println(String.format(" %5s ", annot[k][1]) + scores(ins[k], nullModel));
      out.println(String.format(" %5s ", annot[k][2]) + scores(t[k], null)
                  + scores(new double[] {begin[k], end[k]}, null));
    }
    out.println("//");
    out.close();
  }

  /**
   * Removes node k with its match, insert and delete states; later nodes move down. Removing the
   * last node makes the new last node the end.
   */
  public void deleteState(int k, Object unused) {
    mat = drop(mat, k);
    ins = drop(ins, k);
    t = drop(t, k);
    begin = drop(begin, k);
    end = drop(end, k);
    annot = drop(annot, k);
    if (k == M--) {
      ins[M] = new double[alphabet.length()];
      t[M] = new double[7];
      end[M] = 1;
    }
  }

  /**
   * The Viterbi path of seq through the states S N B M/I/D E C T, one hit.
   */
  public P7Trace doAlign(String seq) {
    int L = seq.length();
    double[][][] v = new double[3][L + 1][M + 1];// M, I, D
    byte[][][] from = new byte[3][L + 1][M + 1];
    double[] b = new double[L + 1], e = new double[L + 1], c = new double[L + 1];
    int[] endNode = new int[L + 1];
    boolean[] cLoop = new boolean[L + 1];
    double[] noNode = new double[7];
    for (double[][] state : v)
      for (double[] row : state)
        Arrays.fill(row, NONE);
    for (int i = 0; i <= L; i++) {
      int x = i == 0 ? -1 : alphabet.indexOf(Character.toUpperCase(seq.charAt(i - 1)));
      b[i] = i * lg(xt[1]) + lg(xt[0]);// i residues in N, then N->B
      e[i] = NONE;
      for (int k = 1; k <= M; k++) {
        double[] tp = k > 1 ? t[k - 1] : noNode;
        if (i > 0) {
          double[] toM = {b[i - 1] + lg(begin[k]), v[0][i - 1][k - 1] + lg(tp[0]),
                          v[1][i - 1][k - 1] + lg(tp[3]), v[2][i - 1][k - 1] + lg(tp[5])};
          from[0][i][k] = best(toM);
          v[0][i][k] = odds(mat[k], x) + toM[from[0][i][k]];
          double[] toI = {v[0][i - 1][k] + lg(t[k][1]), v[1][i - 1][k] + lg(t[k][4])};
          from[1][i][k] = best(toI);
          v[1][i][k] = odds(ins[k], x) + toI[from[1][i][k]];
        }
        double[] toD = {k > 1 ? v[0][i][k - 1] + lg(tp[2]) : b[i] + lg(beginDelete),
                        v[2][i][k - 1] + lg(tp[6])};
        from[2][i][k] = best(toD);
        v[2][i][k] = toD[from[2][i][k]];
        if (v[0][i][k] + lg(end[k]) > e[i]) {
          e[i] = v[0][i][k] + lg(end[k]);
          endNode[i] = k;
        }
      }
      cLoop[i] = i > 0 && c[i - 1] + lg(xt[5]) > e[i] + lg(xt[2]);
      c[i] = cLoop[i] ? c[i - 1] + lg(xt[5]) : e[i] + lg(xt[2]);
    }

    int[] fromM = {6, 1, 3, 2};// B, M, I, D
    List<int[]> path = new ArrayList<int[]>();
    path.add(new int[] {9, 0, 0});
    int s = 8, i = L, k = 0;
    while (s != 4) {
      int next, pos = 0, node = s <= 3 ? k : 0;
      if (s == 8) {
        next = cLoop[i] ? 8 : 7;
        if (cLoop[i])
          pos = i--;
      } else if (s == 7) {
        next = 1;
        k = endNode[i];
      } else if (s == 1) {
        pos = i;
        next = fromM[from[0][i--][k--]];
      } else if (s == 3) {
        pos = i;
        next = from[1][i--][k] == 0 ? 1 : 3;
      } else if (s == 2) {
        next = k == 1 ? 6 : from[2][i][k] == 0 ? 1 : 2;
        k--;
      } else if (s == 6) {
        next = 5;
      } else {// N: the residues before B, then N's start
        pos = i;
        next = i == 0 ? 4 : 5;
        if (i > 0)
          i--;
      }
      path.add(new int[] {s, pos, node});
      s = next;
    }
    path.add(new int[] {4, 0, 0});
    Collections.reverse(path);

    P7Trace tr = new P7Trace();
    tr.statetype = new int[path.size()];
    tr.pos = new int[path.size()];
    tr.nodeidx = new int[path.size()];
    for (int j = 0; j < path.size(); j++) {
      tr.statetype[j] = path.get(j)[0];
      tr.pos[j] = path.get(j)[1];
      tr.nodeidx[j] = path.get(j)[2];
    }
    tr.score = c[L] + lg(xt[4]) - (L * lg(nult[0]) + lg(nult[1]));
    return tr;
  }

  private double odds(double[] p, int x) {
    return x < 0 ? 0 : lg(p[x] / nullModel[x]);
  }

  private static byte best(double[] candidates) {
    byte w = 0;
    for (byte j = 1; j < candidates.length; j++)
      if (candidates[j] > candidates[w])
        w = j;
    return w;
  }

  static double lg(double p) {
    return Math.log(p) / Math.log(2);
  }

  private static String[] fields(BufferedReader in) throws IOException {
    return in.readLine().trim().split("\\s+");
  }

  private static double[] uniform(int n) {
    double[] p = new double[n];
    Arrays.fill(p, 1.0 / n);
    return p;
  }

  /** the n scores after a line's first field: 1000 * log2(p / ref), ref 1 where ref is null */
  private static double[] probs(String[] fields, int n, double[] ref) {
    double[] p = new double[n];
    for (int x = 0; x < n; x++)
      if (!fields[x + 1].equals("*"))
        p[x] = (ref == null ? 1 : ref[x]) * Math.pow(2, Integer.parseInt(fields[x + 1]) / 1000.0);
    return p;
  }

  private static String scores(double[] p, double[] ref) {
    StringBuilder sb = new StringBuilder();
    for (int x = 0; x < p.length; x++)
      sb.append(String.format("%6s ", p[x] <= 0 ? "*"
          : Math.round(1000 * lg(p[x] / (ref == null ? 1 : ref[x])))));
    return sb.toString();
  }

  @SuppressWarnings("unchecked")
  private static <T> T drop(T array, int k) {
    int n = Array.getLength(array);
    T copy = (T) Array.newInstance(array.getClass().getComponentType(), n - 1);
    System.arraycopy(array, 0, copy, 0, k);
    System.arraycopy(array, k + 1, copy, k, n - k - 1);
    return copy;
  }
}

// Our own replacement of the edu.ucf.cs.hmm.visualizer library, which no registry serves (see stubs/ in README.md).
package edu.ucf.cs.hmm.visualizer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A model's logo drawn into an image: one column a node, its residues stacked by probability, each
 * as tall as its share of the node's height. A plain drawing that runs headless.
 */
public class LogoPanel {
  private static final int HEIGHT = 200;
  private final Hmm hmm;
  private final int columnWidth;
  private BufferedImage image;

  public LogoPanel(Hmm hmm, int columnWidth, Object unused) {
    this.hmm = hmm;
    this.columnWidth = columnWidth;
  }

  /**
   * One value a node, index 0 for node 1: the relative entropy, in bits, of the node's match
   * emissions against the null model.
   */
  public static double[] getHeights(Hmm hmm) {
    double[] heights = new double[hmm.M];
    for (int k = 1; k <= hmm.M; k++)
      for (int x = 0; x < hmm.nullModel.length; x++)
        if (hmm.mat[k][x] > 0)
          heights[k - 1] += hmm.mat[k][x] * Hmm.lg(hmm.mat[k][x] / hmm.nullModel[x]);
    return heights;
  }

  public void generateLogo() {
    double[] heights = getHeights(hmm);
    double top = 1;// bits that the image's height stands for
    for (double h : heights)
      top = Math.max(top, h);
    image = new BufferedImage(hmm.M * columnWidth, HEIGHT, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), HEIGHT);
    Font font = new Font(Font.SANS_SERIF, Font.BOLD, 100);
    for (int k = 1; k <= hmm.M; k++) {
      final double[] p = hmm.mat[k];
      Integer[] order = new Integer[p.length];
      for (int x = 0; x < p.length; x++)
        order[x] = x;
      Arrays.sort(order, Comparator.comparingDouble(x -> p[x]));// most probable on top
      double y = HEIGHT;
      for (int x : order) {
        double h = p[x] * heights[k - 1] * HEIGHT / top;
        y -= h;
        if (h < 1)
          continue;
        GlyphVector letter = font.createGlyphVector(g.getFontRenderContext(),
                                                    hmm.alphabet.substring(x, x + 1));
        Rectangle2D box = letter.getVisualBounds();
        AffineTransform at = new AffineTransform();
        at.translate((k - 1) * columnWidth, y);
        at.scale(columnWidth / box.getWidth(), h / box.getHeight());
        at.translate(-box.getX(), -box.getY());
        g.setColor(Color.getHSBColor((float) x / p.length, 0.9f, 0.7f));
        g.fill(at.createTransformedShape(letter.getOutline()));
      }
    }
    g.dispose();
  }

  public BufferedImage getImage() {
    return image;
  }
}

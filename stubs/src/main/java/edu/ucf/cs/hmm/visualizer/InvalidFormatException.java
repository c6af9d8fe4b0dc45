// Our own replacement of the edu.ucf.cs.hmm.visualizer library, which no registry serves (see stubs/ in README.md).
package edu.ucf.cs.hmm.visualizer;

/**
 * The file is no HMMER2 model.
 */
public class InvalidFormatException extends Exception {
  public InvalidFormatException(String message) {
    super(message);
  }
}

/*
 * Command-line entry that parses options and then takes one of three paths: it cuts one HMM at
 * given coordinates, draws a PNG logo for each given model, or splits each given HMM into
 * sub-profiles with FilterProfile on the shared thread pool. The cut and split paths write each
 * resulting profile to the working directory as prefix-k.suffix. Afterwards main shuts the pool
 * down and waits, so that queued split jobs finish before the program exits.
 */
package edu.welbetor.khoran.extractSubHMM;

import edu.ucf.cs.hmm.visualizer.Hmm;
import edu.ucf.cs.hmm.visualizer.InvalidFormatException;
import edu.ucf.cs.hmm.visualizer.LogoPanel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class Main {
  public static final Logger log;
  static {
    // The property must be set before the first Logger is obtained, so that log4j configures
    // itself from the bundled properties file.
    System.setProperty("log4j.configuration", Main.class.getResource("log4j.properties")
                                                        .toString());
    log = Logger.getLogger(Main.class);
  }

  public static void main(String[] args) {
    CommandLine cmd = null;
    Options options = new Options();
    Main job = new Main();
    options.addOption("h", "threads", true, "number of threads to use");
    options.addOption("l", true, "min sub-hmm length");
    options.addOption("m", true, "smoothing");
    options.addOption("c", true, "cut at given coordinates: start,end, both are inclusive");
    options.addOption("p",false,"plot logo of given models");
    try {
      cmd = new PosixParser().parse(options, args);
    } catch (ParseException e) {
      die(e.getMessage(), options);
    }
    int l=0, s=0;

    // Without -h the pool keeps its single worker.
    if (cmd.hasOption("h")) {
      int threads = Integer.parseInt(cmd.getOptionValue("h", "1"));
      GlobalThreadPool.setNumParallel(threads);
    }
    // -c wins over -p, and -p wins over the default split mode; -l and -m are checked only in
    // split mode.
    if (cmd.hasOption("c")) {//cut single HMM
      String[] extraArgs = cmd.getArgs();
      
      if (extraArgs.length > 1)
        die("only one hmm can be given when using -c", options);
      if (extraArgs.length == 0)
        die("no hmm given to cut", options);
      
      String[] coords=cmd.getOptionValue("c").split(",");
      try {
        int start=Integer.parseInt(coords[0]);
        int end=Integer.parseInt(coords[1]);
        String filename=extraArgs[0];
        
        job.cutProfile(filename,start,end);
      }catch(NumberFormatException | ArrayIndexOutOfBoundsException e){
        die("bad coordinate given: "+cmd.getOptionValue("c"), options);
      }
    }
    else if(cmd.hasOption("p")){
      makeLogo(cmd.getArgList());
    }
    else{
      if (cmd.hasOption("l"))
        l = Integer.parseInt(cmd.getOptionValue("l"));
      else
        die("no length (l) given", options);

      if (cmd.hasOption("m"))
        s = Integer.parseInt(cmd.getOptionValue("m"));
      else
        die("no smoothing (m) given", options);

      job.cutProfiles(cmd.getArgList(), l, s);
    }

    // The program gets here only after every job was submitted, since die exits; shutdown refuses
    // new tasks and awaitTermination blocks until queued ones end or the timeout passes.
    try {// wait for worker threads
      GlobalThreadPool.getPool().shutdown();// job submission should all be done
                                            // at this point
      GlobalThreadPool.getPool().awaitTermination(GlobalThreadPool.timeout,
                                                  GlobalThreadPool.timeUnit);
    } catch (InterruptedException e) {
      log.error(e, e);
    }
  }

  @SuppressWarnings("unchecked")
  private void cutProfiles(List files, final int l, final int s) {
    for (final Object file : files) {
      // Each file becomes one task; with a single worker the files are processed one after another
      // in submission order.
      GlobalThreadPool.getPool().execute(new Runnable() {
        public void run() {
          try {
            // A new FilterProfile per task keeps its cached sub-profiles and cut points out of
            // reach of other threads.
            FilterProfile filter = new FilterProfile((String) file, s);
            filter.setMinLength(l);

            Hmm[] profiles = filter.getSubProfiles()
                                .toArray(new Hmm[0]);
            writeProfiles(profiles, new File("."), (String) file);

          } catch (RuntimeException e) {
            log.error("error: " + e, e);
            // The exception ends only this task; the executor replaces the dead worker, so the
            // remaining files are still processed.
            throw e;
          }
        }
      });
    }
  }

  private void cutProfile(String filename, int start, int end){
    Hmm profile = new Hmm();
    try {
      profile.read(filename);
      // Adding one turns the inclusive end into the exclusive end cutHmm expects: "-c 3,10" gives
      // {3,11}, which deletes nodes 0 to 2 and then trims until 8 nodes, 3 to 10, remain.
      FilterProfile.cutHmm(profile, new int[] {start, end + 1});
      writeProfiles(new Hmm[] {profile}, new File("."), new File(filename).getName());

    } catch (IOException e) {
      e.printStackTrace();
      System.exit(1);
    } catch (InvalidFormatException e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  private static void die(String message, Options options) {
    System.err.println(message + "\n" + getUsage(options));
    System.exit(1);
  }

  private static String getUsage(Options options) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    new HelpFormatter().printHelp(new PrintWriter(baos, true), 80,
                                  "Main  [options] <HMM name> ... \n", "", options,
                                  4, 4, "");
    return new String(baos.toByteArray());
  }

  /**
   * The base name is split at its last dot: "pf.hmm" gives files "pf-0.hmm", "pf-1.hmm", and so
   * on, with acc set to "pf-0" and so on. A name without a dot leaves the suffix empty, giving
   * "pf-0.". A failed write is logged and the loop goes on with the next profile.
   */
  private void writeProfiles(Hmm[] profiles, File dir, String filename) {
    String baseName = new File(filename).getName();
    String suffix = "", prefix = baseName;
    int i = baseName.lastIndexOf(".");
    if (i != -1) {
      prefix = prefix.substring(0, i);
      if (baseName.length() > i + 1)
        suffix = baseName.substring(i + 1);
    }
    log.trace("filename: " + filename + ", prefix: " + prefix + ", suffix: " + suffix);
    for (int k = 0; k < profiles.length; k++) {
      try {
        profiles[k].acc = prefix + "-" + k;
        profiles[k].write(new File(dir, prefix + "-" + k + "." + suffix).getAbsolutePath());
      } catch (Exception e) {
        log.error("failed to write sub profile " + prefix + "-" + k + " in directory "
                  + dir + ": " + e, e);
      }
    }

  }
  
  /**
   * Runs on the calling thread, not the pool. Each image is named from the base file name plus
   * ".png" in the working directory, and a read or write error is logged before the loop moves on
   * to the next file.
   */
  private static void makeLogo(List files){
    for(Object file:files){
      String filename=(String)file;
      File outFile=new File(new File(filename).getName()+".png");
      Hmm hmm=new Hmm();
      try {
        hmm.read(filename);
        LogoPanel lp=new LogoPanel(hmm, 40, null);
        lp.generateLogo();
        ImageIO.write(lp.getImage(), "png", outFile);
      } catch (IOException e) {
        log.error("io error: "+e);
      } catch (InvalidFormatException e) {
        log.error("bad format: "+e);
      }
    }
  }
}

/*
 * Runs a test object over three random generators in turn (AnsiRandom, SHA1Random and MD5Random)
 * and prints each boolean result. main registers the IAIK provider, turns on debug output, runs
 * the tests and then waits for a key press. A helper formats byte arrays as hex rows of sixteen
 * bytes.
 */
package demo.util;

import iaik.security.provider.IAIK;
import iaik.security.random.AnsiRandom;
import iaik.security.random.FIPS140Test;
import iaik.security.random.MD5Random;
import iaik.security.random.SHA1Random;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class TestRandom {
  static boolean debugOutput;

  static void waitKey() {
    System.out.println("Hit the <RETURN> key to continue.");
    try {
      // Reads one byte, then keeps reading while input is still buffered, so the whole typed line,
      // including its line end, is consumed.
      do {
        System.in.read();
      } while (System.in.available() > 0);
    }
    catch (IOException ex) {}
  }

  public void start() {
    boolean success = true;

    try {
      FIPS140Test test = new FIPS140Test(new AnsiRandom());
      if (debugOutput) {
        test.setDebugStream(System.out);
      }
      boolean res = test.runTests();
      // The bitwise AND keeps success true only while every generator tested so far has passed.
      success &= res;
      System.out.println("Overall test result for AnsiRandom: " + res);

      // test SHA1Random
      test = new FIPS140Test(new SHA1Random());
      if (debugOutput) {
        test.setDebugStream(System.out);
      }
      res = test.runTests();
      success &= res;
      System.out.println("Overall test result for SHA1Random: " + res);

      // test MD5Random
      test = new FIPS140Test(new MD5Random());
      if (debugOutput) {
        test.setDebugStream(System.out);
      }
      res = test.runTests();
      success &= res;
      System.out.println("Overall test result for MD5Random: " + res);
    }
    catch (Exception ex) {
      // Any exception stops the remaining generator tests; its stack trace is printed before an
      // unchecked exception is thrown.
      ex.printStackTrace();
      throw new RuntimeException();
    }
  }

  static void println(Object o) {
    System.out.println(o);
  }

  public static void main(String[] args) throws Exception {
    IAIK.addAsProvider(true);
    debugOutput = true;
    new TestRandom().start();
    println("Finished.");
    waitKey();
  }

  /**
   * Returns a formated hex dump of an array of bytes.
   *
   * @param b The byte array.
   */
  static String hexDump(byte[] b) {
    char[] hex = "0123456789ABCDEF".toCharArray();
    int len = b.length;
    ByteArrayOutputStream bout = new ByteArrayOutputStream(len << 2);
    PrintWriter pw = new PrintWriter(bout);
    for (int offset = 0; offset < len; offset += 16) {
      // Setting the top bit forces an eight-digit hex string, and substring(4) keeps the low four
      // digits, so offset 16 gives "80000010" and then "0010".
      String os = Integer.toHexString(offset | 0x80000000);
      pw.print(os.substring(4) + ": ");
      // line content
      int max = len - offset;
      // Only the last row may be short; with 20 bytes, the second row holds 4.
      if (max > 16) {
        max = 16;
      }
      for (int pos=0; pos<max; pos++) {
        pw.print(hex[(b[offset+pos] & 0xFF) >> 4]);
        // An extra space after the eighth byte splits each row into two groups of eight.
        pw.print(hex[b[offset+pos] & 0x0F] + ((pos == 7) ? "  " : " "));
      }
      pw.println();
    }
    pw.flush();
    return bout.toString();
  }
}

package iaik.security.random;

import java.io.PrintStream;
import java.security.SecureRandom;

/**
 * The statistical random number generator tests of FIPS 140-1, section 4.11.1: monobit, poker,
 * runs and long run, on 20,000 bits taken from a generator.
 */
public class FIPS140Test {
  // allowed counts of runs of length 1, 2, 3, 4, 5 and 6 or more
  private static final int[][] RUN_BOUNDS = {
    {2267, 2733}, {1079, 1421}, {502, 748}, {223, 402}, {90, 223}, {90, 223}
  };

  private final SecureRandom random;
  private PrintStream debug;

  public FIPS140Test(SecureRandom random) {
    this.random = random;
  }

  public void setDebugStream(PrintStream debug) {
    this.debug = debug;
  }

  /**
   * Takes 20,000 bits from the generator and runs the four tests.
   *
   * @return true if all four tests pass
   */
  public boolean runTests() {
    byte[] bits = new byte[2500];
    random.nextBytes(bits);
    boolean monobit = monobitTest(bits);
    boolean poker = pokerTest(bits);
    boolean runs = runsTest(bits);
    return monobit && poker && runs;
  }

  private boolean monobitTest(byte[] bits) {
    int ones = 0;
    for (int i = 0; i < bits.length; i++) {
      ones += Integer.bitCount(bits[i] & 0xFF);
    }
    return verdict("Monobit test: " + ones + " ones", 9654 < ones && ones < 10346);
  }

  private boolean pokerTest(byte[] bits) {
    int[] f = new int[16];
    for (int i = 0; i < bits.length; i++) {
      f[(bits[i] >> 4) & 0x0F]++;
      f[bits[i] & 0x0F]++;
    }
    long sum = 0;
    for (int i = 0; i < 16; i++) {
      sum += (long) f[i] * f[i];
    }
    double x = 16.0 / 5000 * sum - 5000;
    return verdict("Poker test: X = " + x, 1.03 < x && x < 57.4);
  }

  // counts the runs of zeros and of ones by length and checks them, then the longest run
  private boolean runsTest(byte[] bits) {
    int[][] runs = new int[2][6];
    int longest = 0;
    int len = 0;
    int prev = -1;
    for (int i = 0; i <= bits.length * 8; i++) {
      int bit = i < bits.length * 8 ? (bits[i >> 3] >> (7 - (i & 7))) & 1 : -1;
      if (bit == prev) {
        len++;
        continue;
      }
      if (prev >= 0) {
        runs[prev][Math.min(len, 6) - 1]++;
        longest = Math.max(longest, len);
      }
      prev = bit;
      len = 1;
    }
    boolean ok = true;
    for (int b = 0; b < 2; b++) {
      for (int l = 0; l < 6; l++) {
        int n = runs[b][l];
        ok &= RUN_BOUNDS[l][0] <= n && n <= RUN_BOUNDS[l][1];
        if (debug != null) {
          debug.println("  runs of " + b + "s of length " + (l + 1) + (l == 5 ? "+" : "") + ": " + n);
        }
      }
    }
    ok = verdict("Runs test", ok);
    return verdict("Long run test: longest run " + longest, longest < 34) && ok;
  }

  private boolean verdict(String figures, boolean passed) {
    if (debug != null) {
      debug.println(figures + (passed ? " passed" : " failed"));
    }
    return passed;
  }
}

package iaik.security.random;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A random generator whose bytes are the hash of a state that is stepped on by one after each
 * block; the state is seeded from the platform's seed source. SHA1Random and MD5Random differ
 * only in the digest.
 */
public class DigestRandom extends SecureRandom {
  private final MessageDigest md;
  private final byte[] state;

  protected DigestRandom(String algorithm) {
    try {
      md = MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
    state = SecureRandom.getSeed(md.getDigestLength());
  }

  public synchronized void nextBytes(byte[] bytes) {
    for (int off = 0; off < bytes.length;) {
      byte[] block = md.digest(state);
      for (int i = state.length - 1; i >= 0 && ++state[i] == 0; i--);
      int n = Math.min(block.length, bytes.length - off);
      System.arraycopy(block, 0, bytes, off, n);
      off += n;
    }
  }
}

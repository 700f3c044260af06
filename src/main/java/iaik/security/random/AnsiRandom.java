package iaik.security.random;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ANSI X9.17 random generator with two-key triple DES: for each block I = E(DT),
 * R = E(I xor V), V = E(R xor I), and R is the output. The key K and the seed V come from the
 * platform's seed source, DT from the clock.
 */
public class AnsiRandom extends SecureRandom {
  private final Cipher des;
  private final byte[] v;

  public AnsiRandom() {
    byte[] k = SecureRandom.getSeed(16);
    byte[] key = new byte[24];
    System.arraycopy(k, 0, key, 0, 16);
    System.arraycopy(k, 0, key, 16, 8);
    v = SecureRandom.getSeed(8);
    try {
      des = Cipher.getInstance("DESede/ECB/NoPadding");
      des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public synchronized void nextBytes(byte[] bytes) {
    try {
      for (int off = 0; off < bytes.length; off += 8) {
        long t = System.currentTimeMillis();
        byte[] dt = new byte[8];
        for (int i = 0; i < 8; i++) {
          dt[i] = (byte) (t >>> (56 - 8 * i));
        }
        byte[] in = des.doFinal(dt);
        byte[] r = des.doFinal(xor(in, v));
        System.arraycopy(des.doFinal(xor(r, in)), 0, v, 0, 8);
        System.arraycopy(r, 0, bytes, off, Math.min(8, bytes.length - off));
      }
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static byte[] xor(byte[] a, byte[] b) {
    byte[] c = new byte[8];
    for (int i = 0; i < 8; i++) {
      c[i] = (byte) (a[i] ^ b[i]);
    }
    return c;
  }
}

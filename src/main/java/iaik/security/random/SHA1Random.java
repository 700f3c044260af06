package iaik.security.random;

/**
 * A random generator built on SHA-1.
 */
public class SHA1Random extends DigestRandom {

  public SHA1Random() {
    super("SHA-1");
  }
}

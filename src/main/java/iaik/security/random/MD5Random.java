package iaik.security.random;

/**
 * A random generator built on MD5.
 */
public class MD5Random extends DigestRandom {

  public MD5Random() {
    super("MD5");
  }
}

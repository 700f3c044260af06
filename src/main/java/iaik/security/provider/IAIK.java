package iaik.security.provider;

import java.security.Provider;
import java.security.Security;

/**
 * The JCA provider of this library. It registers no services of its own.
 */
public class IAIK extends Provider {

  public IAIK() {
    super("IAIK", 1.0, "IAIK security provider");
  }

  /**
   * Installs the provider in the JCA provider list.
   *
   * @param first true to install it as the first provider, false as the last
   */
  public static void addAsProvider(boolean first) {
    if (first) {
      Security.insertProviderAt(new IAIK(), 1);
    } else {
      Security.addProvider(new IAIK());
    }
  }
}

package iaik.security.spec;

import java.security.spec.KeySpec;

/**
 * This class specifies a secret key in a provider-independent 
 * format for the CAST5 algorithm.
 *
 */
public class CAST5KeySpec implements KeySpec {

    private byte[] key; 
    
    /**
     * Returns the key. The returned array is the original one used in the
     * constructor of this class so changes to the array will be reflected
     * in future calls of this method.
     *
     * @return the key
    */
    public byte[] getKey() {

	return key;
    }

    /**
     * Creates a CAST5KeySpec from the given byte[].
     *
     * @param key the data buffer with the key.
    */
    public CAST5KeySpec(byte[] key) {

	// Stored as passed, with no copy, null check or length check, so later changes to the caller's
	// array change this key.
	this.key = key;
    }

}

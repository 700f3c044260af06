package iaik.security.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class specifies the parameters if CAST5 should be used in 
 * feedback modes. If no parameters used the default values are
 * initVector --&gt; byte[]{0,0,0,0,0,0,0,0}
 * length --&gt; 128
 */
public class CAST5ParameterSpec implements AlgorithmParameterSpec {

    /**
     * The init vector for CBC or CFB mode.
     */
    private byte[] initVector;

    /**
     * The length of the feedback block in CFB mode.
     */
    private int length = 128;

    /**
     * Sets the length of the feedback block for CFB mode.
     *
     * @param length the length of the feedback block.
     */
    public void setLength(int length) {
	this.length = length;
    }

    /**
     * Sets the init vector for feedback modes
     *
     * @param initVector the init vector.
     */
    public void setInitVector(byte[] initVector) {
	this.initVector = initVector;
    }

    /**
     * Returns the length of the feedback block.
     *
     * @return the length of the feedback block.
     */
    public int getLength() {

	return length;
    }

    /**
     * Returns the init vector of the feedback modes. The returned
     * array is the original one used in the constructor of this 
     * class so changes to the array will be reflected in future
     * calls.
     *
     * @return the init vector of the feedback modes.
     */
    public byte[] getInitVector() {

	// Returns the array last given to a constructor or setInitVector, without copying it. It is
	// null only if null was passed in.
	return initVector;
    }

    /**
     * Constructs CAST5ParameterSpec from the given feedback block length
     * and init vector.
     *
     * @param length the length of the feedback block.
     * @param initVector the init vector of the feedback modes.
     */
    public CAST5ParameterSpec(int length, byte[] initVector) {

	// Both values are stored as given, with no range check on length and no null or size check on
	// the vector.
	this.length = length;
	this.initVector = initVector;
    }

    /**
     * Constructs default CAST5ParameterSpec.
     * initVector --&gt; byte[8]
     * length --&gt; 128
     */
    public CAST5ParameterSpec() {
	// Only the vector is set here. Length keeps its field default of 128, and the eight zero bytes
	// match the documented default.
	this.initVector = new byte[8];
    }
}

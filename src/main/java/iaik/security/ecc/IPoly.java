/*
 * Represents a polynomial with BigInteger coefficients and does arithmetic on it over the integers
 * and modulo a number, up to splitting it into factors of a chosen degree. Most operations return
 * new objects, but normalize and setCoefficientAt change an object in place. Reducing by a
 * polynomial (mod, modDivide) is long division, guarded by greaterEqual and kept tidy by
 * normalize. modGcd and modPow build on that reduction, and both randomFactor methods combine them
 * in a loop that keeps splitting off smaller factors.
 */
package iaik.security.ecc;

import java.math.BigInteger;
import java.util.Random;

public class IPoly implements Cloneable {
	/**
	 * Stored lowest degree first; only the first size entries count, since normalize lowers size
	 * without shrinking the array.
	 */
	BigInteger[] coefficients;
	int size;
	Random random;

	/**
	 * Prints the highest degree first and skips zero terms, so [3, -7, 2] gives " + 2*x^2 - 7*x +
	 * 3" and a zero polynomial gives only the newline.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = size - 1; i >= 0; i--) {
			BigInteger coeff = coefficients[i];
			if (coeff.signum() != 0) {
				String sign = "+";
				if (coeff.signum() < 0) {
					sign = "-";
					coeff = coeff.negate();
				}
				switch (i) {
					case 0 :
						sb.append(" " + sign + " " + coeff);
						break;
					case 1 :
						sb.append(" " + sign + " "
								+ coeff + "*x");
						break;
					default :
						sb.append(" " + sign + " "
								+ coeff + "*" + "x^"
								+ i);
						break;
				}
			}
		}
		sb.append("\n");
		return sb.toString();
	}

	public IPoly subtract(IPoly v) {
		// Terms past the shorter operand are copied from this or negated from v, as if the missing
		// terms were zero.
		BigInteger[] c = new BigInteger[Math.max(this.size, v.size)];
		int i = 0;
		for (; i < Math.min(this.size, v.size); i++) {
			c[i] = this.coefficients[i]
					.subtract(v.coefficients[i]);
		}
		if (this.size >= v.size) {
			for (; i < this.size; i++)
				c[i] = coefficients[i];
		} else {
			for (; i < v.size; i++)
				c[i] = v.coefficients[i].negate();
		}
		return new IPoly(c).normalize();
	}

	public IPoly square() {
		// Uses the same reversed indexing as multiply(IPoly), with both operands being this.
		IPoly res = new IPoly(2 * this.size - 1);
		int sub = 2 * this.size - 2;

		for (int i = 0; i < this.size; i++) {
			for (int j = 0; j < this.size; j++) {
				BigInteger prod = res.coefficients[sub
						- i - j];
				prod = prod.add(coefficients[this.size
						- j - 1]
						.multiply(coefficients[this.size
								- i - 1]));
				res.coefficients[sub - i - j] = prod;
			}
		}
		return res;
	}

	public void setCoefficientAt(BigInteger coeff, int i) {
		coefficients[i] = coeff;
	}

	// factor of this poly of degree d
	// computed by Cantor-Zassenhaus Method
	public IPoly randomFactor(int d, BigInteger FF) {
		IPoly g = new IPoly(this);
		while (g.degree() > d) {
			// t is a random monic polynomial of degree 2d-1.
			IPoly t = new IPoly(2 * d);
			t.setCoefficientAt(ECParams.ONE, 2 * d - 1);
			for (int i = 2 * d - 2; i >= 0; i--)
				t.setCoefficientAt(new BigInteger(5, this.random).mod(FF), i);
			// Computes t^((FF^d - 1)/2) - 1 reduced by g, whose gcd with g may be a proper factor
			// of g.
			IPoly v = t.modPow(((FF.pow(d)).subtract(ECParams.ONE)).divide
					(ECParams.TWO), g, FF).addCoefficient(ECParams.ONE.negate(), 0);
			v = v.modGcd(g, FF);
			// A constant gcd, or one as large as g, gives no split; otherwise the smaller of v and
			// g/v is kept, so each split at least halves the degree of g.
			if ((v.degree() != 0) && (g.degree() != v.degree())) {
				if (2 * v.degree() <= g.degree())
					g = v;
				else
					g = g.modDivide(v, FF);
			}
		}
		return g;
	}

	// factor of this poly of degree d
	// computed by Cantor-Zassenhaus Method
	public IPoly randomFactor(int d) {
		IPoly g = new IPoly(this);
		while (g.degree() > d) {
			IPoly t = new IPoly(2 * d);
			t.setCoefficientAt(ECParams.ONE, 2 * d - 1);
			for (int i = 2 * d - 2; i >= 0; i--)
				t.setCoefficientAt(new BigInteger(5, new Random()).mod(ECParams.TWO), i);

			IPoly v = t;

			// trace map: v = t + t^2 + ... + t^(2^(d-1)) mod g
			for (int i = d; i > 1; i--) {
				// Coefficients here are reduced mod ECParams.TWO at every step.
				v = (v.pow(ECParams.TWO)).add(t).mod(g, ECParams.TWO);
			}
			v = v.modGcd(g, ECParams.TWO);
			if ((v.degree() != 0) && (g.degree() != v.degree())) {
				if (2 * v.degree() <= g.degree())
					g = v;
				else
					g = g.modDivide(v, ECParams.TWO);
			}
		}
		return g;
	}

	public IPoly pow(BigInteger e) {
		IPoly exp = new IPoly(this);
		// Left-to-right square-and-multiply from below the top bit: for e = 5 (binary 101), this
		// is squared to x^2, then squared to x^4 and multiplied to x^5. For e = 0 the loop never
		// runs and a copy of this is returned.
		for (int i = e.bitLength() - 2; i >= 0; i--) {
			exp = exp.square();
			if (e.testBit(i))
				exp = exp.multiply(this);
		}
		return exp;
	}

	// drops leading zero coefficients, keeping at least one term
	private IPoly normalize() {
		int i = size - 1;
		// The i > 0 test keeps one term, so a zero polynomial ends with size 1 and degree 0.
		while (coefficients[i].signum() == 0 && i > 0) {
			i--;
		}
		size = i + 1;
		return this;
	}

	public IPoly multiply(BigInteger s) {
		BigInteger[] c = new BigInteger[size];
		for (int i = 0; i < this.size; i++) {
			c[i] = coefficients[i].multiply(s);
		}
		return new IPoly(c);
	}

	public IPoly multiply(IPoly v) {
		// Term j from the top of this and term i from the top of v land at index sub-i-j:
		// (1+2x)(3+x) accumulates 2 at index 2, 1+6 at index 1 and 3 at index 0, giving 3+7x+2x^2.
		IPoly res = new IPoly(this.size + v.size - 1);
		int sub = this.size + v.size - 2;

		for (int i = 0; i < v.size; i++) {
			for (int j = 0; j < this.size; j++) {
				BigInteger prod = res.coefficients[sub
						- i - j];
				prod = prod.add(coefficients[this.size
						- j - 1]
						.multiply(v.coefficients[v.size
								- i - 1]));
				res.coefficients[sub - i - j] = prod;
			}
		}
		return res;
	}

	public IPoly modPow(BigInteger e, IPoly m, BigInteger mod) {
		IPoly exp = this.mod(m, mod);
		for (int i = e.bitLength() - 2; i >= 0; i--) {
			// Coefficients are reduced before the polynomial reduction to keep numbers small.
			exp = exp.square().mod(mod).mod(m, mod);
			if (e.testBit(i))
				exp = exp.multiply(this).mod(mod).mod(m, mod);
		}
		return exp;
	}

	public IPoly modGcd(IPoly v, BigInteger mod) {
		IPoly g = new IPoly(this);
		IPoly h = v;
		IPoly r = new IPoly();

		// Euclid's algorithm; normalize drops zero leading terms so h.isZero and the next
		// reduction see the true degree.
		while (!h.isZero()) {
			IPoly t = g.mod(h, mod);
			g = h;
			h = t;
			g.normalize();
			h.normalize();
		}

		// make the result monic
		r = r.add(g.multiply(g.coefficients[g.size - 1].modInverse(mod)));
		return r.mod(mod);
	}

	public IPoly modDivide(IPoly v, BigInteger mod) {
		BigInteger newc;
		IPoly quot = new IPoly();
		IPoly rem = new IPoly(this);
		// modInverse throws ArithmeticException if v's leading coefficient has no inverse modulo
		// mod.
		BigInteger vhc = v.coefficients[v.size - 1].modInverse(mod);
		// Mod 2, dividing x^2+1 by x+1 first subtracts x(x+1), leaving x+1, then 1(x+1), leaving
		// zero, so the quotient is x+1.
		while (rem.greaterEqual(v)) {
			newc = rem.coefficients[rem.size - 1]
					.multiply(vhc);
			IPoly q = new IPoly(rem.length() - v.length()
					+ 1);
			q.setCoefficientAt(newc, rem.length()
					- v.length());
			quot = quot.add(q).mod(mod);
			rem = rem
					.subtract(q.multiply(v).mod(mod))
					.mod(mod);
			// Drops a leading term that the coefficient reduction turned to zero, so the next step
			// divides the real leading coefficient.
			rem.normalize();
		}
		return quot.mod(mod);
	}

	public IPoly mod(BigInteger FF) {
		// BigInteger.mod gives values in [0, FF) and throws ArithmeticException if FF is not
		// positive.
		BigInteger[] coefficients = new BigInteger[size];
		for (int i = 0; i < size; i++) {
			coefficients[i] = (this.coefficients[i]).mod(FF);
		}
		return new IPoly(coefficients);
	}

	public IPoly mod(IPoly m, BigInteger mod) {
		BigInteger newc;
		IPoly rem = new IPoly(this);
		BigInteger vhc = m.coefficients[m.size - 1].modInverse(mod);
		// The same long division as modDivide, keeping only the remainder.
		while (rem.greaterEqual(m)) {
			newc = rem.coefficients[rem.size - 1]
					.multiply(vhc);
			IPoly q = new IPoly(rem.length() - m.length()
					+ 1);
			q.setCoefficientAt(newc, rem.length()
					- m.length());
			rem = rem
					.subtract(q.multiply(m).mod(mod))
					.mod(mod);
			rem.normalize();
		}
		return rem.mod(mod);
	}

	public int length() {
		return this.size;
	}

	public boolean isZero() {
		for (int i = 0; i < size; i++) {
			if (coefficients[i].signum() != 0) {
				return false;
			}
		}
		return true;
	}

	public boolean greaterEqual(IPoly v) {
		// Compares term counts only. Equal counts pass unless this is the single zero term, which
		// lets a division by a constant stop once the remainder is zero.
		if (this.size > v.size)
			return true;
		if (this.size == v.size) {
			if ((this.size == 1) && (this.coefficients[0].signum() == 0))
				return false;
			return true;
		}
		return false;
	}

	public BigInteger getCoefficientAt(int i) {
		return coefficients[i];
	}

	public int degree() {
		return size - 1;
	}

	public IPoly addCoefficient(BigInteger coeff, int i) {
		BigInteger[] c;
		if (i >= this.size) {
			// The array grows to i+1 entries, and the new slots are filled with ECParams.ZERO before
			// the addition.
			c = new BigInteger[i + 1];
			System.arraycopy(coefficients, 0, c, 0, this.size);
			for (int j = this.size; j < i + 1; j++) {
				c[j] = ECParams.ZERO;
			}
		} else {
			c = coefficients.clone();
		}
		c[i] = c[i].add(coeff);
		return new IPoly(c);
	}

	public IPoly add(IPoly v) {
		BigInteger[] c;
		// Starts from a copy of the longer array and adds in the shorter one; the result is not
		// normalized, so it may keep zero leading terms.
		if (this.size <= v.size) {
			c = v.coefficients.clone();
			for (int i = 0; i < this.size; i++) {
				c[i] = c[i].add(this.coefficients[i]);
			}
		} else {
			c = coefficients.clone();
			for (int i = 0; i < v.size; i++) {
				c[i] = c[i].add(v.coefficients[i]);
			}
		}
		return new IPoly(c);
	}

	/*****************************************************
	 * IPoly(BigInteger[]): constructs a polynomial from a coefficient
	 * 	       array, lowest degree first
	 * 
	 * IPoly(IPoly): the copy constructor is private
	 * 
	 * IPoly(int): private constructor to construct a poly of n terms
	 * 
	 * IPoly(): the trivial polynomial with a single term
	 ******************************************************/
	protected IPoly(BigInteger[] c) {
		random = new Random();
		// The array is kept as given, so the caller and this polynomial share it.
		coefficients = c;
		size = c.length;
	}

	private IPoly(IPoly p) {
		random = new Random();
		// Cloning lets normalize or setCoefficientAt on the copy leave the source untouched.
		coefficients = p.coefficients.clone();
		size = p.size;
	}

	private IPoly(int n) {
		random = new Random();
		coefficients = new BigInteger[n];
		for (int i = 0; i < n; i++) {
			coefficients[i] = ECParams.ZERO;
		}
		size = n;
	}

	public IPoly() {
		random = new Random();
		coefficients = new BigInteger[] { ECParams.ZERO };
		size = 1;
	}
}

/*
 * A serializable complex number that holds real and imaginary doubles, returns them through
 * getters and prints them through toString.
 */
package com.pritenix.comm.telegram;

import java.io.Serializable;

public class Complex implements Serializable {
	private double real; 
	private double imaginary;
	
	public Complex(double real, double imaginary) {
		this.real = real;
		this.imaginary = imaginary;
	}
	
	public double getReal() {
		return real;
	}
	
	public double getImaginary() {
		return imaginary;
	}
	
	@Override
	public String toString() {
		
		// The branches are tried in order, so (3, -2) prints "3.0 - 2.0i" and (0, 2) prints
		// "2.0i"; the last branch is reached only when imaginary is NaN and real is non-zero.
		if (real != 0.0 && imaginary > 0.0) {
			return (real + " + " + imaginary  + "i");
		}
		else if (real != 0.0 && imaginary < 0.0) {
			return (real + " - " + (-imaginary) + "i");
		}
		else if (imaginary == 0.0) {
			return ( "" + real );
		}
		else if (real == 0.0) {
			return (imaginary + "i");			
		}
		else {
			return (real + " + i*" + imaginary);
		}
	}

}

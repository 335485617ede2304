/*
 * Two public double arrays; nothing ties their lengths together or checks them.
 */
package com.fensazo.crossandlight;

public class JJRComplex1D {
    public double[] x;
    public double[] y;
}

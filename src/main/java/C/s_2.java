/*
 * Computes a fixed set of colour-appearance viewing parameters once, when the class is
 * initialized, and exposes them through the shared instance k. It maps Listener's white point
 * through Listener's adaptation matrix into three channel values. Those values, the adapting
 * luminance and the background-to-white ratio then feed the adaptation, luminance and induction
 * terms passed to the constructor. Listener's static values are read only here, so they must hold
 * their final contents before s_2 is first used.
 */
package C;

import app.tasks.Listener;

public final class s_2 {
    public static final s_2 k;
    public final float f;
    public final float a;
    public final float b_2;
    public final float c;
    public final float d;
    public final float e;
    /**
     * Receives the array built in the static block; the constructor stores the reference itself,
     * so later writes to that array show through k.
     */
    public final float[] g;
    public final float h;
    public final float i;
    public final float j;

    // Default instance, computed once from the white point and the background luminance
    static {
        final float[] wp = Listener.whitePoint;
        final float adaptingLuminance = (float) (Listener.backgroundLuminance() * 63.66197723675813 / 100.0);
        final float[][] matrix = Listener.adaptationMatrix;

        final float whiteX = wp[0];
        final float whiteY = wp[1];
        final float whiteZ = wp[2];
        final float[] row0 = matrix[0];
        final float rW = row0[0] * whiteX + row0[1] * whiteY + row0[2] * whiteZ;
        final float[] row1 = matrix[1];
        final float gW = row1[0] * whiteX + row1[1] * whiteY + row1[2] * whiteZ;
        final float[] row2 = matrix[2];
        final float bW = whiteX * row2[0] + whiteY * row2[1] + whiteZ * row2[2];

        // Both operands are constants, so the comparison always holds and 0.69 is chosen.
        final float eyeKoeff = 1.0F >= 0.9 ? 0.69F : 0.655F;

        // With adaptingLuminance 0 the exponential is about 0.634, giving a discount near 0.824; a
        // larger luminance pushes it toward 1.
        float discount = (1.0F - (float) Math.exp((-adaptingLuminance - 42.0F) / 92.0F) * 0.2777778F) * 1.0F;
        final double discountValue = discount;
        if (discountValue > 1.0) {
            discount = 1.0F;
        } else if (discountValue < 0.0) {
            discount = 0.0F;
        }

        // Each factor blends 100 over the channel's white value with 1 by the discount, so a white
        // value of exactly 100 yields 1 whatever the discount.
        final float[] rgbAdaptingFactors = {
                100.0F / rW * discount + 1.0F - discount,
                100.0F / gW * discount + 1.0F - discount,
                100.0F / bW * discount + 1.0F - discount};

        final float kL = 1.0F / (5.0F * adaptingLuminance + 1.0F);
        final float k4 = kL * kL * kL * kL;
        final float oneMinusK4 = 1.0F - k4;
        // At adaptingLuminance 0, kL and k4 are 1 and the result is 0, which makes the fourth root
        // passed as i equal 0 as well.
        final float luminanceAdaptation = 0.1F * oneMinusK4 * oneMinusK4 * (float) Math.cbrt(adaptingLuminance * 5.0) + k4 * adaptingLuminance;

        final float backgroundRatio = Listener.backgroundLuminance() / wp[1];
        final double backgroundRatioValue = backgroundRatio;
        final float greySide = (float) Math.sqrt(backgroundRatioValue) + 1.48F;
        // For a ratio of 0.2, greySide is about 1.927 and inductionCoeff about 1.0003; a ratio of
        // 0 makes this float division yield infinity.
        final float inductionCoeff = 0.725F / (float) Math.pow(backgroundRatioValue, 0.2);

        final float[] adaptedRgb = {
                (float) Math.pow(rgbAdaptingFactors[0] * luminanceAdaptation * rW / 100.0, 0.42),
                (float) Math.pow(rgbAdaptingFactors[1] * luminanceAdaptation * gW / 100.0, 0.42),
                (float) Math.pow(rgbAdaptingFactors[2] * luminanceAdaptation * bW / 100.0, 0.42)};
        final float adaptedR = adaptedRgb[0];
        final float adaptedG = adaptedRgb[1];
        final float adaptedB = adaptedRgb[2];
        final float[] responses = {
                adaptedR * 400.0F / (adaptedR + 27.13F),
                adaptedG * 400.0F / (adaptedG + 27.13F),
                400.0F * adaptedB / (adaptedB + 27.13F)};
        final float redGreen = responses[0] * 2.0F + responses[1];
        final float achromatic = (responses[2] * 0.05F + redGreen) * inductionCoeff;

        k = new s_2(
                backgroundRatio,
                achromatic,
                inductionCoeff,
                inductionCoeff,
                eyeKoeff,
                1.0F,
                rgbAdaptingFactors,
                luminanceAdaptation,
                (float) Math.pow(luminanceAdaptation, 0.25),
                greySide);
    }

    public s_2(float f, float a, float b_2, float c, float d, float e, float[] g, float h, float i, float j) {
        this.f = f;
        this.a = a;
        this.b_2 = b_2;
        this.c = c;
        this.d = d;
        this.e = e;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
    }
}

package app.device;

public final class ExpFit {
   public final double amplitude;
   public final double decayRate;

   public ExpFit(double a, double b) {
      super();
      this.amplitude = a;
      this.decayRate = b;
   }

   // Least-squares fit of log(value) against normalized time; returns null when the fit is not usable.
   public static ExpFit fitExponential(double startTime, double endTime, double time1, double time2, double v0, double v1, double v2, double v3) {
      // Logs need every value above zero, and endTime must exceed startTime so the division below
      // is defined.
      if(endTime > startTime && time1 > 0 && time2 > 0 && v0 > 0 && v1 > 0 && v2 > 0 && v3 > 0) {
         double timeSpan = endTime - startTime;
         // Times map to 0..1. For example, start 0, end 10 and time1 2.5 give x = 0.25.
         double[] vx = new double[]{0, (time1 - startTime) / timeSpan, (time2 - startTime) / timeSpan, 1};
         double[] vy = new double[]{Math.log(v0), Math.log(v1), Math.log(v2), Math.log(v3)};
         double num = 4;
         int i;
         double meanX = 0;
         double meanY = 0;

         for(i = 0; i < 4; ++i) {
            meanX += vx[i];
            meanY += vy[i];
         }

         meanX /= num;
         meanY /= num;

         double numer = 0;
         double denom = 0;
         for(i = 0; i < 4; ++i) {
            double x = vx[i] - meanX;
            numer += x * (vy[i] - meanY);
            denom += x * x;
         }

         // denom is zero only when all x are equal. Only a positive slope yields a fit; otherwise
         // null.
         if(denom > 0) {
            double slope = (denom = numer / denom);
            if(slope > 0) {
               // The intercept is ln(amplitude), so value ≈ amplitude * exp(decayRate * x) with x
               // normalized.
               double ln = meanY - (slope * meanX);
               return new ExpFit(Math.exp(ln), slope);
            }
         }
      }

      return null;
   }

   // The form AppUtils.buildSummary fits a shared profile's lactate curve in: HRs at rest, HRmax,
   // VT1 and VT2, then lactate at rest, VT1, VT2 and HRmax.
   public static ExpFit create(int restHr, int maxHr, double vt1Hr, double vt2Hr, double v0, double v1, double v2, double v3) {
      return fitExponential(restHr, maxHr, vt1Hr, vt2Hr, v0, v1, v2, v3);
   }
}

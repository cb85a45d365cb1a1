package com.raldabex;

import java.util.Calendar;
import java.util.TimeZone;

public class SunPosition {
   /**
    * Stays -1 only until compute runs, and both constructors call it.
    */
   private int azimuth = -1;
   private int elevation = -1;

   /**
    * Constructs an object using the current date/time and the specified
    * latitude and longitude.
    */
   public SunPosition(double latitude, double longitude) {
      compute(System.currentTimeMillis(), TimeZone.getDefault(), latitude, longitude);
   }

   /**
    * Constructs an object using the date/time from the specified Calendar
    * object and the specified latitude and longitude.
    */
   public SunPosition(Calendar cal, double latitude, double longitude) {
      compute(cal.getTimeInMillis(), cal.getTimeZone(), latitude, longitude);
   }

   private void compute(long time, TimeZone zone, double latitude, double longitude) {
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));

      double latrad = Math.toRadians(latitude);

      cal.setTimeInMillis(time);
      // Fractional UTC hour: 14:30 gives 14.5. Seconds are dropped.
      double hour = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / (double) 60;

      // compute the sun's mean anomaly (0.9856262833675564 = 360 / 365.25 degrees per day)
      double g = 0.9856262833675564 * (cal.get(Calendar.DAY_OF_YEAR) + hour / 24);
      double grad = Math.toRadians(g);
      // sun's declination
      double drad = Math.toRadians(0.396372 - 22.91327 * Math.cos(grad) + 4.02543 * Math.sin(grad)
            - 0.387205 * Math.cos(2 * grad) + 0.051967 * Math.sin(2 * grad) - 0.154527 * Math.cos(3 * grad) + 0.084798 * Math.sin(3 * grad));

      // time correction and solar hour angle
      double tc = 0.004297 + 0.107029 * Math.cos(grad) - 1.837877 * Math.sin(grad) - 0.837378 * Math.cos(2 * grad) - 2.340475 * Math.sin(2 * grad);
      // Hour angle in degrees, 15 per hour from solar noon, plus longitude and the time
      // correction. It is then wrapped into -180..180.
      double sha = ((hour - 12) * 15.0) + longitude + tc;

      if (sha > 180) {
         sha = sha - 360;
      } else if (sha < -180) {
         sha = sha + 360;
      }

      double szacos = Math.sin(latrad) * Math.sin(drad) + Math.cos(latrad) * Math.cos(drad) *
            Math.cos(Math.toRadians(sha));
      double sza;
      double szarad;

      // Floating-point error can push the cosine just outside [-1, 1], where acos returns NaN, so
      // it is clamped to the limits.
      if (szacos > 1.0) {
         sza = 0;
         szarad = 0;
      } else if (szacos < -1.0) {
         sza = 180;
         szarad = Math.PI;
      } else {
         szarad = Math.acos(szacos);
         sza = Math.toDegrees(szarad);
      }

      // A zenith angle of 30.4 gives elevation 60.
      elevation = 90 - Math.round((float) sza);

      // At zenith or nadir, sin(szarad) is 0 and azcos is not finite. Math.round of the resulting
      // NaN gives 0, so azimuth becomes 0 or 360.
      double azcos = (Math.sin(drad) - Math.sin(latrad) * Math.cos(szarad)) /
            (Math.cos(latrad) * Math.sin(szarad));

      // acos yields 0..180. Before solar noon (negative hour angle) that value is kept, and
      // afterwards it is mirrored to 180..360.
      if (sha < 0) {
         azimuth = Math.round((float) Math.toDegrees(Math.acos(azcos)));
      } else {
         azimuth = 360 - Math.round((float) Math.toDegrees(Math.acos(azcos)));
      }
   }


   /**
    * Gets the Azimuth with Solar North at 0 and South at 180.
    * East is between 0 and 180, West is between 180 and 360.
    */
   public int getAzimuth() {
      return azimuth;
   }

   /**
    * Gets the elevation in degrees above the horizon, negative when the sun is below it
    */
   public int getElevation() {
      return elevation;
   }
}

/*
 * Holds a broken-down date and time in public fields and converts it to and from epoch
 * milliseconds, digit-packed integers and display strings through java.util.Calendar.
 * setFromMillis, now and parseDateTime fill the fields, and getUtcMillis and minutesOfDay read
 * them back as if they were GMT. setFromMillis and computeUtcMillis share one Calendar, created on
 * first use.
 */
package app.device;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateTime {
   public int millis;
   public int second;
   public int minute;
   public int hour;
   public int day;
   public int month;
   public int year;
   public int weekday;
   public int weekNumber;
   public int msInWeek;
   private Calendar calendar;

   public DateTime(long value) {
      this.setFromMillis(value, 1);
   }

   public DateTime() {
   }

   public final void setWeekFromMillis(long value) {
      long msPerDay = 24L * 60 * 60 * 1000;
      // Counts from a point 3657 days after the epoch: that point plus 8 days and 1000 ms gives
      // weekNumber 1 and msInWeek 86401000, one day and one second into the week.
      long elapsed = value - 3657L * msPerDay;
      this.weekNumber = (int)(elapsed / msPerDay) / 7;
      this.msInWeek = (int)(elapsed % (7L * msPerDay));
   }

   private String formatDate() {
      return Util.formatZeroPadded(this.year, 4, 0) + Util.formatZeroPadded(this.month, 2, 0) + Util.formatZeroPadded(this.day, 2, 0);
   }

   public final int toDateInt() {
      // Packs the date as yyyymmdd, so 25 March 2024 gives 20240325; toTimeInt packs hhmmss the
      // same way.
      return 10000 * this.year + 100 * this.month + this.day;
   }

   public final String toCompactDateTime() {
      return this.formatDate() + this.formatTime();
   }

   private String formatTime() {
      return Util.formatZeroPadded(this.hour, 2, 0) + Util.formatZeroPadded(this.minute, 2, 0) + Util.formatZeroPadded(this.second, 2, 0);
   }

   public final int toTimeInt() {
      return 10000 * this.hour + 100 * this.minute + this.second;
   }

   private String formatDateDmy() {
      return Util.formatZeroPadded(this.day, 2, 0) + "-"
           + Util.formatZeroPadded(this.month, 2, 0) + "-"
           + Util.formatZeroPadded(this.year, 2, 0);
   }

   public static String formatClock(int timeValue, boolean isRelative) {
      int h;
      int m;
      if (isRelative) {
         // Relative input is seconds added to the current time, read back as a local clock time.
         long millis = 1000L * timeValue + System.currentTimeMillis();
         Calendar cal = Calendar.getInstance();
         cal.setTime(new Date(millis));
         h = cal.get(Calendar.HOUR_OF_DAY);
         m = cal.get(Calendar.MINUTE);
      } else {
         // Absolute input is seconds: 3725 gives 62 minutes, shown as 01:02. Hours are not reduced
         // modulo 24.
         int totalMinutes = timeValue / 60;
         h = totalMinutes / 60;
         m = totalMinutes % 60;
      }
      return Util.formatZeroPadded(h, 2, 0) + ":" + Util.formatZeroPadded(m, 2, 0);
   }

   public final String toDisplayString() {
      return this.formatDateDmy() + " " + this.formatHms();
   }

   public final String formatHms() {
      return Util.formatZeroPadded(this.hour, 2, 0) + ":"
           + Util.formatZeroPadded(this.minute, 2, 0) + ":"
           + Util.formatZeroPadded(this.second, 2, 0);
   }

   private boolean setCalendarFields(Calendar cal) {
      try {
         // Checks before writing anything; month is kept 1-based here and stored 0-based in the
         // Calendar.
         if (this.day < 1 || this.month < 1 || this.year < 1900) {
            return false;
         } else {
            cal.set(Calendar.MILLISECOND, this.millis);
            cal.set(Calendar.SECOND, this.second);
            cal.set(Calendar.MINUTE, this.minute);
            cal.set(Calendar.HOUR_OF_DAY, this.hour);
            cal.set(Calendar.DATE, this.day);
            cal.set(Calendar.MONTH, this.month - 1);
            cal.set(Calendar.YEAR, this.year);
            return true;
         }
      } catch (Throwable ex) {
         return false;
      }
   }

   // zone 0 reads the current time in GMT, any other value in the default zone
   public static DateTime now(int zone) {
      DateTime dt = new DateTime();
      dt.setNowInZone(zone);
      return dt;
   }

   private long computeUtcMillis() {
      try {
         if (this.calendar == null) {
            this.calendar = Calendar.getInstance();
         }
         // The fields are read as GMT wall time, so the result is that UTC instant; 0 stands for
         // both invalid fields and errors.
         this.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
         if (!this.setCalendarFields(this.calendar)) {
            return 0L;
         } else {
            return this.calendar.getTime().getTime();
         }
      } catch (Throwable ex) {
         return 0L;
      }
   }

   public static long nowMillis() {
      return System.currentTimeMillis();
   }

   public final long getUtcMillis() {
      return this.computeUtcMillis();
   }

   private int timeOfDayMillis() {
      // Keeps the part below one day of the GMT reading, so 13:45 in the fields gives 49500000
      // here and 825 from minutesOfDay.
      return (int)(this.getUtcMillis() % 86400000L);
   }

   public final int minutesOfDay() {
      return this.timeOfDayMillis() / 60000;
   }

   public static long getTimeZoneOffset() {
      TimeZone tz = TimeZone.getDefault();
      DateTime utcDt = DateTime.now(0);
      // Takes today's GMT date with era 1 and 0 ms into the day, giving the default zone's offset
      // in ms at the start of that date.
      return tz.getOffset(1, utcDt.year, utcDt.month - 1, utcDt.day, utcDt.weekday, 0);
   }

   private boolean readCalendarFields(Calendar cal) {
      try {
         this.millis = cal.get(Calendar.MILLISECOND);
         this.second = cal.get(Calendar.SECOND);
         this.minute = cal.get(Calendar.MINUTE);
         this.hour = cal.get(Calendar.HOUR_OF_DAY);
         this.day = cal.get(Calendar.DATE);
         this.month = cal.get(Calendar.MONTH) + 1;
         this.year = cal.get(Calendar.YEAR);
         this.weekday = cal.get(Calendar.DAY_OF_WEEK);
         if (this.day < 1 || this.month < 1 || this.year < 1900) {
            return false;
         } else {
            return true;
         }
      } catch (Throwable ex) {
         return false;
      }
   }

   public final boolean setFromMillis(long value, int zone) {
      try {
         if (this.calendar == null) {
            this.calendar = Calendar.getInstance();
         }
         // The instant is set while the zone is GMT and the zone is switched afterwards, so zone 1
         // reads the same instant as local time; unlike now, every other zone value reads GMT.
         this.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
         this.calendar.setTime(new Date(value));
         if (zone == 1) {
            this.calendar.setTimeZone(TimeZone.getDefault());
         }
         return this.readCalendarFields(this.calendar);
      } catch (Throwable ex) {
         return false;
      }
   }

   // timeStr is hhmmss with a fraction, dateStr is ddmmyy
   public final boolean parseDateTime(String timeStr, String dateStr) {
      int ms = Util.parseScaledDecimal(timeStr, 1000);
      // With ms of 123456789 this gives rem 789, second 56, minute 34 and hour 12.
      int rem = ms % 1000;
      int second = (ms /= 1000) % 100;
      int minute = (ms /= 100) % 100;
      int hour = (ms /= 100) % 100;

      int dateInt = Util.parseIntSafe(dateStr);
      // dateStr 250324 gives day 25, month 3 and year 24, which becomes 2024; two-digit years 50
      // to 99 become 1950 to 1999.
      int year = dateInt % 100;
      int month = (dateInt /= 100) % 100;
      int day = (dateInt /= 100) % 100;
      year += year < 50 ? 2000 : 1900;

      // Fields are stored only if every check passes, so a failed parse leaves the object
      // unchanged; day is only checked against 1 to 31.
      if (month < 1 || month > 12 || day < 1 || day > 31
            || hour < 0 || hour > 23 || minute < 0 || minute > 59
            || second < 0 || second > 59) {
         return false;
      } else {
         this.millis = rem;
         this.second = second;
         this.minute = minute;
         this.hour = hour;
         this.day = day;
         this.month = month;
         this.year = year;
         return true;
      }
   }

   public final void setMinutes(int minutes) {
      // 125 gives hour 2 and minute 5; hour is not wrapped at 24.
      this.minute = minutes % 60;
      this.hour = minutes / 60;
   }

   private boolean setNowInZone(int zone) {
      try {
         Calendar cal = Calendar.getInstance();
         if (zone == 0) {
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
         } else {
            cal.setTimeZone(TimeZone.getDefault());
         }
         // Its result is ignored, so true only means no exception was thrown, and the fields are
         // overwritten even when they fail the check.
         this.readCalendarFields(cal);
         return true;
      } catch (Throwable ex) {
         return false;
      }
   }
}

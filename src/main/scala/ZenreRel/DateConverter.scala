package ZenreRel

import com.ibm.icu.util.{Calendar, PersianCalendar}

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import scala.util.Try

object DateConverter {
  // Gregorian yyyyMMdd to Jalali yyyyMMdd; a Jalali date (year below 1700) comes back as it is; "-1" when not a date
  def smartjalali(date: String): String = Try {
    if (date.matches("\\d{8}") && date.take(4).toInt < 1700) date
    else {
      val jalali = new PersianCalendar()
      jalali.set(Calendar.JULIAN_DAY, (LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).toEpochDay + 2440588).toInt)
      f"${jalali.get(Calendar.YEAR)}%04d${jalali.get(Calendar.MONTH) + 1}%02d${jalali.get(Calendar.DATE)}%02d"
    }
  }.getOrElse("-1")
}

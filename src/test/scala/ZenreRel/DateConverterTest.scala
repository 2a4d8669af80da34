/*
 * Checks smartjalali on Gregorian dates, an already-Jalali date kept as is, and non-digit or
 * impossible dates such as 20230230 that yield -1.
 */
package ZenreRel

import org.junit.Assert.assertEquals
import org.junit.Test

class DateConverterTest {
  @Test def gregorianToJalaliKeepsJalaliAndMarksBadDates(): Unit = {
    Seq("20261215" -> "14050924", "20240320" -> "14030101", "20250320" -> "14031230", "19790211" -> "13571122",
      "14030101" -> "14030101", "2023ab01" -> "-1", "20230230" -> "-1")
      .foreach { case (date, dayKey) => assertEquals(date, dayKey, DateConverter.smartjalali(date)) }
  }
}

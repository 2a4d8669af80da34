/*
 * End-to-end tests that send raw switch records to a Kafka broker on localhost:9092, run
 * OdsNetworkSwitch.main in a background thread on a per-run config, and poll the Spark table it
 * fills. runJob does the whole round trip, and each test then checks fields, load_dt and day_key
 * by switch_id.
 */
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.spark.sql.{Row, SparkSession}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import java.nio.file.{Files, Paths}
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import scala.collection.JavaConverters._
import scala.util.Try

class OdsNetworkSwitchTest {
  /**
   * Fixed-width yyyyMMdd_HHmmss text, so plain string comparison orders these stamps by time, as
   * the load_dt check needs.
   */
  private def now = LocalDateTime.now.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))

  // Sends records to a new topic and runs the job on the example config with a new topic, table and checkpoint
  // until `expected` rows are in the table; returns them by switch_id
  private def runJob(format: String, records: Seq[String], expected: Int): Map[String, Row] = {
    // The millisecond suffix gives each run its own topic, table, temp files and checkpoint.
    val name = s"${format}_${System.currentTimeMillis}"
    val producer = new KafkaProducer[String, String](
      Map[String, Object]("bootstrap.servers" -> "localhost:9092").asJava, new StringSerializer, new StringSerializer)
    records.foreach(record => producer.send(new ProducerRecord(name, record)))
    // Closing flushes the queued sends before the job starts reading.
    producer.close()
    val conf = Files.createTempFile(name, ".conf")
    Files.write(conf, (new String(Files.readAllBytes(Paths.get("conf/ods_network_switch.conf"))) +
      s"""\ntopic = [$name]\ntableName = $name\ncheckpointPath = "${Files.createTempDirectory(name)}"\n""" +
      s"interval = 0\nformat = $format\n").getBytes)
    val job = new Thread(() => OdsNetworkSwitch.main(Array(conf.toString)))
    job.start()
    var rows = Array.empty[Row]
    val deadline = System.currentTimeMillis + 180000
    // Ends on enough rows, a finished job thread or three minutes; the asserts catch a short
    // result.
    while (rows.length < expected && job.isAlive && System.currentTimeMillis < deadline) {
      Thread.sleep(1000)
      // Reading fails until the table exists; the last rows read are kept meanwhile.
      rows = Try(SparkSession.getDefaultSession.get.table(name).collect()).getOrElse(rows)
    }
    // Stops every active query in the default session, then waits up to a minute for the job
    // thread.
    SparkSession.getDefaultSession.foreach(_.streams.active.foreach(_.stop()))
    job.join(60000)
    rows.map(row => row.getAs[String]("switch_id") -> row).toMap
  }

  @Test def fixedPositionRecordsLandUnderJalaliDayKeys(): Unit = {
    val before = now
    // The second record is too short to hold a date, yet still lands, with day_key -1.
    val rows = runJob("fixpos", Seq("SW0001GE0120261215UP", "SW0002GE03"), 2)
    val row = rows("SW0001")
    assertEquals(Seq("GE01", "20261215", "UP", "14050924"), Seq("port", "event_date", "status", "day_key").map(row.getAs[String]))
    assertTrue(before <= row.getAs[String]("load_dt") && row.getAs[String]("load_dt") <= now)
    assertEquals("-1", rows("SW0002").getAs[String]("day_key"))
  }

  @Test def pipeSeparatedRecordsWithTooFewFieldsAreDropped(): Unit = {
    // SW0002 has three fields and is dropped; SW0003 has four, with a space before its date and an
    // empty status, and still gets 14030101.
    val rows = runJob("columnar", Seq("SW0001|GE01|20240320|DOWN", "SW0002|GE02|20240320", "SW0003|GE03| 20240320|"), 2)
    assertEquals(Set("SW0001", "SW0003"), rows.keySet)
    assertEquals(Seq("GE01", "DOWN", "14030101"), Seq("port", "status", "day_key").map(rows("SW0001").getAs[String]))
    assertEquals(Seq("", "14030101"), Seq("status", "day_key").map(rows("SW0003").getAs[String]))
  }
}

/*
 * Runs a Spark Structured Streaming job that reads text messages from the configured Kafka topics
 * and splits each one into fields, either by fixed widths or by the pipe character. It then
 * replaces the load_dt and day_key columns with a load timestamp and a Jalali day key. Each
 * micro-batch is appended to a Hive table partitioned by day_key. All settings come from the
 * configuration file whose path is the first program argument.
 */
import ZenreRel.DateConverter

import com.typesafe.config.{Config, ConfigFactory}
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._
import org.apache.spark.sql.streaming.Trigger
import org.apache.spark.sql.types.{StringType, StructField, StructType}

import java.io.File
import scala.collection.JavaConverters._

/**
 * Kafka -> ODS -- Streaming
 * config:
 * appName =
 * topic = []
 * spark = {}
 * kafka = {}
 * interval = int  //minute
 * checkpointPath =
 * startingOffsets = [ earliest | latest ]
 * lengths = []
 * columns = []
 * tableName =
 * dayKey = day_key
 * format =  [fixpos | columnar]
 */


object OdsNetworkSwitch {

  // Converts the first 8 characters of the date to a Jalali day key, "-1" when too short or null
  private def smartJalaliLogic(dateStr: String): String = {
    if (dateStr != null && dateStr.trim.length >= 8) {
      DateConverter.smartjalali(dateStr.trim.substring(0, 8))
    } else {
      "-1"
    }
  }

  // Cuts a fixed-position record into the given column widths; the remainder goes into the last slot
  private def getColumnsLogic(rawdata: String, columnLengths: java.util.List[Integer]): Array[String] = {
    // The array has one more slot than there are widths so the unsplit tail has a place. For
    // example, "ABCDEFG" with widths [2,3] gives "AB", "CDE", "FG", and "ABC" gives "AB", "C", "".
    val columnarData = new Array[String](columnLengths.size() + 1)
    var start = 0
    var i = 0
    for (l <- columnLengths.asScala) {
      val end = scala.math.min(start + l, rawdata.length)
      // Clamping both bounds to the record length turns widths that run past a short record into
      // empty strings instead of exceptions.
      columnarData(i) = rawdata.substring(scala.math.min(start, rawdata.length), end)
      start += l
      i += 1
    }
    columnarData(i) = if (start < rawdata.length) rawdata.substring(start) else ""
    columnarData
  }

  def main(args: Array[String]): Unit = {
    val configFile = new File(args(0))
    val config: Config = ConfigFactory.parseFile(configFile)

    val sparkConf: SparkConf = new SparkConf().setAppName(config.getString("appName"))
    val topicsSet = config.getStringList("topic").asScala.toSet
    config.getObject("spark").unwrapped().asScala.foreach { case (k, v) => sparkConf.set(k, v.toString) }

    val kafkaConfig = config.getConfig("kafka")
    // entrySet lists leaf values under their dotted paths, so nested kafka settings become flat
    // option names.
    val kafkaOptions: Map[String, String] = kafkaConfig.entrySet().asScala.map(e => e.getKey -> e.getValue.unwrapped().toString).toMap
    val startingOffsetsValue = config.getString("startingOffsets")
    kafkaOptions.foreach { case (key, value) => println(s"$key = $value") }

    val spark = SparkSession
      .builder()
      .config(sparkConf)
      .enableHiveSupport()
      .getOrCreate()

    val baseColumns = config.getStringList("columns").asScala
    val format = config.getString("format")
    val lengths= config.getIntList("lengths")

    val smartJalaliUDF = udf((dateStr: String) => smartJalaliLogic(dateStr))

    // The Java list of widths is captured in the closure and shipped with the UDF to executors.
    val getColumnsUDF = udf((rawdata: String) => getColumnsLogic(rawdata, lengths))
    val splitByPipeUDF = udf((rawdata: String) => {
      // A limit of -1 keeps trailing empty fields, so "a||" yields three elements.
      rawdata.split("\\|", -1)
    })

    var finalSchema = new StructType()
    baseColumns.foreach(colName => {
      finalSchema = finalSchema.add(StructField(colName, StringType, nullable = true))
    })

    val dk_column_name = config.getString("dayKey")
    val dk_index_in_baseColumns = baseColumns.indexOf(dk_column_name)
    val load_dt_column_name = "load_dt"
    val day_key_column_name = "day_key"

    val stream = spark
      .readStream
      .format("kafka")
      .options(kafkaOptions)
      .option("subscribe", topicsSet.mkString(","))
      .option("startingOffsets", startingOffsetsValue)
      .load()

    val processedDF = stream.selectExpr("CAST(value AS STRING) as raw_value")
      .withColumn("parsed_array", if (format=="fixpos") getColumnsUDF(col("raw_value")) else splitByPipeUDF(col("raw_value")))
      .filter(size(col("parsed_array")) >= (lengths.size() + 1))

    val dfWithDerivedColumns = processedDF
      .withColumn("ld_temp", date_format(current_timestamp(), "yyyyMMdd_HHmmss"))
      .withColumn("dk_original_temp", element_at(col("parsed_array"), dk_index_in_baseColumns + 1))
      .withColumn("valid_dk_temp", smartJalaliUDF(col("dk_original_temp")))

    // Columns are taken by position in configured order, except the ones named load_dt and
    // day_key, which take the derived values.
    val finalSelectCols = baseColumns.zipWithIndex.map { case (colName, index) =>

      if (colName == load_dt_column_name) col("ld_temp").as(colName)
      else if (colName == day_key_column_name) col("valid_dk_temp").as(colName)
      else element_at(col("parsed_array"), index + 1).as(colName)
    }

    val df = dfWithDerivedColumns.select(finalSelectCols: _*)

    val query = df.writeStream
      .outputMode("append")
      .option("checkpointLocation", config.getString("checkpointPath"))
      .trigger(Trigger.ProcessingTime(config.getInt("interval") + " minutes"))
      .foreachBatch { (batchDF: org.apache.spark.sql.DataFrame, batchId: Long) =>
        // Empty batches are skipped so no write is issued. The partition column day_key must be
        // one of the configured columns.
        if (!batchDF.isEmpty) {
          val outputTableName = config.getString("tableName")
          batchDF.write
            .format("hive")
            .mode("append")
            .partitionBy(day_key_column_name)
            .saveAsTable(outputTableName)
        }
      }
      .start()

    // Blocks the driver until the query stops or fails.
    query.awaitTermination()
  }
}

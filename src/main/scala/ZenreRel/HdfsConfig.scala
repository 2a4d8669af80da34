/*
 * Parses a Typesafe Config from a file on the Hadoop filesystem named by the default
 * configuration.
 */
package ZenreRel

import java.io.InputStreamReader

import com.typesafe.config.{Config, ConfigFactory}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

object HdfsConfig {
  def getConfig(path: String): Config = {
    val fs   = FileSystem.get(new Configuration)
    val file = fs.open(new Path(path))

    val reader = new InputStreamReader(file)

    try {
      ConfigFactory.parseReader(reader)
    } finally {
      // Closing the reader also closes the HDFS stream, even when parsing throws.
      reader.close()
    }
  }
}

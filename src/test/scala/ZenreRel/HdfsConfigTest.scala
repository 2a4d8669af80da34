/*
 * Writes a one-key config to a local temp file and checks that HdfsConfig.getConfig reads
 * tableName back from that path.
 */
package ZenreRel

import org.junit.Assert.assertEquals
import org.junit.Test

import java.nio.file.Files

class HdfsConfigTest {
  @Test def readsConfigThroughHadoopFileSystem(): Unit = {
    val file = Files.createTempFile("hdfs-config", ".conf")
    Files.write(file, "tableName = ods_network_switch\n".getBytes)
    val config = HdfsConfig.getConfig(file.toString)
    assertEquals("ods_network_switch", config.getString("tableName"))
  }
}

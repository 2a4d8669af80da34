#!/usr/bin/env bash
# Local stand-in for the Kafka cluster: starts Apache Kafka's own broker (stubs/kafka/pom.xml) on localhost:9092.
cd "$(dirname "$0")"
up() { (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; }
up && exit 0
mkdir -p target
[ -s target/cp ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp || exit 1
[ -f target/data/meta.properties ] ||
  java -cp "$(cat target/cp)" kafka.tools.StorageTool format -t ZenreRelLocalKafka0001 -c server.properties >target/format.log || exit 1
nohup java -cp "$(cat target/cp)" kafka.Kafka server.properties >target/kafka.log 2>&1 &
echo $! >target/kafka.pid
for _ in $(seq 60); do up && exit 0; sleep 1; done
tail -20 target/kafka.log; exit 1

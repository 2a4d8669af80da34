#!/usr/bin/env bash
# Local stand-in for the Kafka cluster: sends each line of standard input as one record to topic $1 (start.sh first).
exec java -cp "$(cat "$(dirname "$0")/target/cp")" org.apache.kafka.tools.ConsoleProducer --bootstrap-server localhost:9092 --topic "$1"

#!/usr/bin/env bash
# Local stand-in for the Kafka cluster: stops the broker that start.sh started.
cd "$(dirname "$0")"
[ -f target/kafka.pid ] || exit 0
kill "$(cat target/kafka.pid)" 2>/dev/null && while kill -0 "$(cat target/kafka.pid)" 2>/dev/null; do sleep 1; done
rm -f target/kafka.pid

#!/usr/bin/env bash
# Starts or stops a local ZooKeeper (127.0.0.1:2181) and one Kafka 2.8.2 broker (127.0.0.1:9092),
# each in its own JVM, from Maven Central jars. Data, logs and pids live in .kafka/ (git-ignored).
#   bash scripts/kafka.sh start|stop
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/.kafka

classpath() {
  mkdir -p "$dir"
  [ -s "$dir/cp.txt" ] && return
  cat > "$dir/pom.xml" <<'POM'
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>local</groupId><artifactId>kafka-broker</artifactId><version>1</version>
  <dependencies>
    <dependency><groupId>org.apache.kafka</groupId><artifactId>kafka_2.12</artifactId><version>2.8.2</version></dependency>
    <dependency><groupId>log4j</groupId><artifactId>log4j</artifactId><version>1.2.17</version></dependency>
    <dependency><groupId>org.slf4j</groupId><artifactId>slf4j-simple</artifactId><version>1.7.30</version></dependency>
  </dependencies>
</project>
POM
  mvn -q -B -f "$dir/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/cp.txt"
}

wait_for() { # name, seconds, command
  for _ in $(seq "$2"); do eval "$3" && return 0; sleep 1; done
  echo "kafka.sh: $1 did not start, see $dir/*.log" >&2; return 1
}

start() {
  classpath
  stop >/dev/null 2>&1 || true
  rm -rf "$dir/zk-data" "$dir/kafka-logs"
  cat > "$dir/zookeeper.properties" <<CONF
dataDir=$dir/zk-data
clientPort=2181
clientPortAddress=127.0.0.1
admin.enableServer=false
maxClientCnxns=0
CONF
  cat > "$dir/server.properties" <<CONF
broker.id=0
listeners=PLAINTEXT://127.0.0.1:9092
log.dirs=$dir/kafka-logs
zookeeper.connect=127.0.0.1:2181
auto.create.topics.enable=true
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
CONF
  local cp; cp=$(cat "$dir/cp.txt")
  nohup java -Xmx256m -cp "$cp" org.apache.zookeeper.server.quorum.QuorumPeerMain "$dir/zookeeper.properties" \
    > "$dir/zookeeper.log" 2>&1 & echo $! > "$dir/zookeeper.pid"
  wait_for ZooKeeper 60 "(exec 3<>/dev/tcp/127.0.0.1/2181) 2>/dev/null"
  nohup java -Xmx512m -cp "$cp" kafka.Kafka "$dir/server.properties" \
    > "$dir/kafka.log" 2>&1 & echo $! > "$dir/kafka.pid"
  wait_for Kafka 120 "grep -q 'KafkaServer id=0] started' '$dir/kafka.log'"
  echo "kafka.sh: ZooKeeper on 127.0.0.1:2181 and Kafka on 127.0.0.1:9092 are up"
}

stop() {
  for name in kafka zookeeper; do
    local pidfile="$dir/$name.pid"
    [ -f "$pidfile" ] || continue
    local pid; pid=$(cat "$pidfile")
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -9 "$pid" 2>/dev/null || true
    rm -f "$pidfile"
  done
  echo "kafka.sh: stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: bash scripts/kafka.sh start|stop" >&2; exit 2 ;;
esac

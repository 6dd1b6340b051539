#!/usr/bin/env bash
# Builds the module, starts the stand-ins of APNs (production and development), FCM and the push
# service on local ports, runs example.PushExample against them, prints what the stand-ins
# delivered and stops them, even on failure.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
TOPIC=com.example.push
PRODUCTION=$(printf 'a%.0s' {1..64})
SANDBOX=$(printf 'b%.0s' {1..64})
LOGS=(target/apns.log target/fcm.log target/service.log)
PIDS=()
stop()
{
	kill "${PIDS[@]}" 2>/dev/null || true
	wait 2>/dev/null || true
	echo "--- what the stand-ins printed"
	cat "${LOGS[@]}" | grep -v '^SLF4J' || true
}
trap stop EXIT
java -cp "$CP" standins.ApnsStandIn 22197:$TOPIC:$PRODUCTION 22198:$TOPIC:$SANDBOX >"${LOGS[0]}" 2>&1 & PIDS+=($!)
java -cp "$CP" standins.FcmStandIn 28081 server-key fcm-device-1 >"${LOGS[1]}" 2>&1 & PIDS+=($!)
java -cp "$CP" standins.PushServiceStandIn 28082 service-key $TOPIC $PRODUCTION,$SANDBOX,fcm-device-1 expired-1 \
	>"${LOGS[2]}" 2>&1 & PIDS+=($!)
for log in "${LOGS[@]}"; do
	for _ in $(seq 60); do grep -q listening "$log" && break; sleep 0.5; done
	grep -q listening "$log" || { echo "a stand-in did not start: $log"; exit 1; }
done
java -cp "$CP" -Djavax.net.ssl.trustStore=stubs/apns/truststore.jks \
	-Dapns.production.host=localhost -Dapns.production.port=22197 \
	-Dapns.development.host=localhost -Dapns.development.port=22198 \
	-Dfcm.url=http://localhost:28081/fcm/send -Dpush.service.url=http://localhost:28082/api/push/v1 \
	example.PushExample 2>&1 | grep -v '^SLF4J'

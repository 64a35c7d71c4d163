#!/usr/bin/env bash
# Starts the app, after the README's build, with its GPS fixes: ./start.sh LAT,LON [LAT,LON ...]
# The delivery-server stand-in (stubs/DeliveryServer.java) serves wap.delivery.example on
# 127.0.0.1:443, so this runs as root; a hosts file and a trust store made here point the app's
# JVM at it. The stand-in's certificate is made anew on each start and kept under target/.
set -euo pipefail
cd "$(dirname "$0")"
[ $# -gt 0 ] || { echo "usage: $0 LAT,LON [LAT,LON ...]" >&2; exit 2; }
dir=$PWD/target/start
rm -rf "$dir" && mkdir -p "$dir"
pw=$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')
keytool -genkeypair -alias delivery -keyalg RSA -validity 1 -dname CN=wap.delivery.example \
    -ext san=dns:wap.delivery.example -keystore "$dir/server.p12" -storepass "$pw" 2>/dev/null
keytool -exportcert -alias delivery -keystore "$dir/server.p12" -storepass "$pw" -file "$dir/server.cer" 2>/dev/null
keytool -importcert -noprompt -alias delivery -file "$dir/server.cer" \
    -keystore "$dir/trust.p12" -storetype PKCS12 -storepass "$pw" 2>/dev/null
printf '127.0.0.1 wap.delivery.example\n127.0.0.1 localhost\n' > "$dir/hosts"

java stubs/DeliveryServer.java "$dir/server.p12" "$pw" 443 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done

mvn -B -q test -Dtest=AppRun -Dfixes="$*" -Drun.args="-Djdk.net.hosts.file=$dir/hosts \
-Djavax.net.ssl.trustStore=$dir/trust.p12 -Djavax.net.ssl.trustStorePassword=$pw"

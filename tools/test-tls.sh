#!/usr/bin/env bash
# test-tls.sh BUILDDIR -- run by exec-maven-plugin at generate-test-resources.
# Makes BUILDDIR/test-tls/{server.p12,stub.crt,trust.p12,hosts}: a self-signed cert for the
# stand-in server naming every host the app calls, a truststore holding it, and a hosts file
# (for -Djdk.net.hosts.file) that maps those names to 127.0.0.1.
set -euo pipefail
D=$1/test-tls; PW=changeit
HOSTS="crm.vendor.example crm.service.example crm.backend.example crm.company.example crm.rating-service.example"
mkdir -p "$D"
san="dns:localhost,ip:127.0.0.1"; for h in $HOSTS; do san="$san,dns:$h"; done
if [ ! -f "$D/server.p12" ] || [ "$(cat "$D/san" 2>/dev/null)" != "$san" ]; then
  rm -f "$D/server.p12" "$D/trust.p12" "$D/stub.crt"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stub.test" -ext "SAN=$san" \
    -keystore "$D/server.p12" -storetype PKCS12 -storepass $PW -keypass $PW
  keytool -exportcert -rfc -alias stub -keystore "$D/server.p12" -storepass $PW -file "$D/stub.crt"
  keytool -importcert -noprompt -alias stub -file "$D/stub.crt" \
    -keystore "$D/trust.p12" -storetype PKCS12 -storepass $PW
  echo "$san" > "$D/san"
fi
# the machine's own name too: with jdk.net.hosts.file set, InetAddress.getLocalHost() looks only here
echo "127.0.0.1 localhost $(hostname) $HOSTS" > "$D/hosts"

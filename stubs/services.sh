#!/usr/bin/env bash
# Installs (when missing) and starts what the programs and tests need on this machine:
# MariaDB with a test account, CUPS with the cups-pdf printer, Xvfb, and the web stand-in
# with the certificate it serves updates.example under.
set -eu
here=$(cd "$(dirname "$0")/.." && pwd)
need=()
command -v mariadbd >/dev/null || need+=(mariadb-server)
command -v xvfb-run >/dev/null || need+=(xvfb xauth)
command -v cupsd >/dev/null || need+=(cups cups-client)
command -v lpr >/dev/null || need+=(cups-bsd)
command -v pdftotext >/dev/null || need+=(poppler-utils)
[ -e /usr/lib/cups/backend/cups-pdf ] || need+=(printer-driver-cups-pdf)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi
mariadb -u root -e 'SELECT 1' >/dev/null 2>&1 || service mariadb start
pgrep -x cupsd >/dev/null || service cups start
for i in $(seq 20); do lpstat -r 2>/dev/null | grep -q 'is running' && break; sleep 0.5; done
lpstat -p PDF >/dev/null 2>&1 || lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
bash "$here/stubs/make-account.sh" "${TEST_USER:-tester}" "${TEST_PASSWORD:-secret}"
tls=$here/stubs/web/tls
if [ ! -f "$tls/trust.p12" ]; then
  # the certificate of updates.example, which the web stand-in serves over https
  mkdir -p "$tls"
  keytool -genkeypair -alias updates -keyalg RSA -validity 3650 -dname CN=updates.example \
    -ext SAN=dns:updates.example -keystore "$tls/host.p12" -storepass changeit
  keytool -exportcert -alias updates -keystore "$tls/host.p12" -storepass changeit -file "$tls/host.cer"
  keytool -importcert -noprompt -alias updates -file "$tls/host.cer" -keystore "$tls/trust.p12" -storepass changeit
fi
port=${STUB_PORT:-8089}
if ! (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; then
  (cd "$here" && nohup java stubs/web/WebStub.java "$port" > /tmp/webstub.log 2>&1 &)
  for i in $(seq 40); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.5; done
fi

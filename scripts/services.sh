#!/usr/bin/env bash
# Installs when missing and starts Redis, MariaDB (database and user "wechat") and the WeChat stand-in of stubs/,
# with its certificate, the JVM's trust store and hosts file in .services/. Running it twice does no harm.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v redis-server >/dev/null || ! command -v mariadbd >/dev/null || ! command -v openssl >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server mariadb-server openssl >/dev/null
fi
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes >/dev/null
mariadb-admin ping >/dev/null 2>&1 || service mariadb start >/dev/null
mariadb -e "CREATE DATABASE IF NOT EXISTS wechat; CREATE USER IF NOT EXISTS 'wechat'@'%' IDENTIFIED BY 'wechat';
    GRANT ALL ON wechat.* TO 'wechat'@'%';"
mkdir -p .services
echo "127.0.0.1 localhost $HOSTNAME api.weixin.qq.com api.mch.weixin.qq.com" > .services/hosts
if [ ! -f .services/truststore.jks ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=api.weixin.qq.com \
        -addext subjectAltName=DNS:api.weixin.qq.com,DNS:api.mch.weixin.qq.com \
        -keyout .services/stub.key -out .services/stub.crt 2>/dev/null
    keytool -importcert -noprompt -alias wechat-stub -file .services/stub.crt \
        -keystore .services/truststore.jks -storepass changeit >/dev/null 2>&1
fi
pkill -f stubs/wechat_stub.py || true
# merchant numbers and keys: the tests' merchant, then the README example's
nohup python3 stubs/wechat_stub.py .services/stub.crt .services/stub.key \
    1900000001=TestMchKey0123456789abcdefghijkl 1900000002=ExampleMchKey0123456789abcdefghi \
    > .services/stub.log 2>&1 &
for _ in $(seq 50); do
    curl -sk --resolve api.weixin.qq.com:443:127.0.0.1 https://api.weixin.qq.com/ -o /dev/null && exit 0
    sleep 0.2
done
echo "the WeChat stand-in did not start: see .services/stub.log" >&2
exit 1

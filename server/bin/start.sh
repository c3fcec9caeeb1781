#!/bin/sh
# Starts the server from this folder, after `mvn -B package` at the project's root.
cd "$(dirname "$0")" || exit 1

# The HTTPS connector's keystore: self-signed for localhost, made on the first start.
if [ ! -f ../conf/localhost.keystore ]; then
    keytool -genkeypair -alias tomcat -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=localhost -keystore ../conf/localhost.keystore \
        -storepass changeit -keypass changeit || exit 1
fi

exec java -cp "../../target/classes:../../target/lib/*" com.torrotix.container.tomcat.Container

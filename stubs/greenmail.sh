#!/bin/sh
# Stands in for the mail server on a manual run: GreenMail standalone 2.1.5 on 127.0.0.1
# (SMTP 3025, IMAP 3143) with the user user@localhost (its login), password "secret".
cd "$(dirname "$0")/.." || exit 1
mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.5 -DoutputDirectory=target || exit 1
exec java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
    -Dgreenmail.users=user:secret@localhost -Dgreenmail.users.login=email -jar target/greenmail-standalone-2.1.5.jar

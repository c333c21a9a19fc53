#!/bin/sh
# Host for the JBoss/WildFly jobs (not a stand-in: the real server). Fetches org.wildfly:wildfly-dist
# (zip) from Maven Central with Maven, unpacks it, adds a management user with its add-user and starts
# it (standalone-full: messaging-activemq) on loopback, then waits until the management port answers.
#   stubs/wildfly/start.sh          fetch if needed, start, wait
#   stubs/wildfly/start.sh stop     shut it down
# The version's core (31.0.1.Final) matches org.wildfly.core:wildfly-cli in pom.xml.
set -e
cd "$(dirname "$0")/../.."
VERSION=${WILDFLY_VERSION:-39.0.0.Final}
BASE=${WILDFLY_BASE:-/tmp/markview-wildfly}
WILDFLY_HOME=$BASE/wildfly-$VERSION
HOST=127.0.0.1
ADMIN_PORT=${WILDFLY_ADMIN_PORT:-9090}
HTTP_PORT=${WILDFLY_HTTP_PORT:-26000}
ADMIN_USER=${WILDFLY_USER:-jboss}
ADMIN_PASSWORD=${WILDFLY_PASSWORD:-MarkView1!}

state() {
  curl -s --digest -u "$ADMIN_USER:$ADMIN_PASSWORD" \
    "http://$HOST:$ADMIN_PORT/management?operation=attribute&name=server-state" 2>/dev/null || true
}

if [ "$1" = "stop" ]; then
  curl -s --digest -u "$ADMIN_USER:$ADMIN_PASSWORD" -H 'Content-Type: application/json' \
    -d '{"operation":"shutdown"}' "http://$HOST:$ADMIN_PORT/management" >/dev/null || true
  exit 0
fi

if [ ! -x "$WILDFLY_HOME/bin/standalone.sh" ]; then
  mkdir -p "$BASE"
  mvn -q -B dependency:unpack -Dartifact=org.wildfly:wildfly-dist:$VERSION:zip -DoutputDirectory="$BASE" -Dmdep.overWriteReleases=true
  chmod +x "$WILDFLY_HOME"/bin/*.sh
  # the ports of the MarkView JBossAppServer resource (admin 9090, http 26000) become the defaults
  sed -i -e "s/jboss.management.http.port:9990/jboss.management.http.port:$ADMIN_PORT/" \
         -e "s/jboss.http.port:8080/jboss.http.port:$HTTP_PORT/" \
         "$WILDFLY_HOME/standalone/configuration/standalone-full.xml"
  "$WILDFLY_HOME/bin/add-user.sh" -s -u "$ADMIN_USER" -p "$ADMIN_PASSWORD"
fi

case "$(state)" in *running*) echo "WildFly already up on $HOST:$ADMIN_PORT"; exit 0;; esac
nohup "$WILDFLY_HOME/bin/standalone.sh" -c standalone-full.xml -b $HOST -bmanagement $HOST \
  > "$BASE/server.out" 2>&1 &
i=0
while [ $i -lt 120 ]; do
  case "$(state)" in *running*) echo "WildFly $VERSION up: $WILDFLY_HOME, management $HOST:$ADMIN_PORT, user $ADMIN_USER"; exit 0;; esac
  sleep 1; i=$((i+1))
done
echo "WildFly did not answer on $HOST:$ADMIN_PORT, see $BASE/server.out" >&2
exit 1

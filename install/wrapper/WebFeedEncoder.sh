#!/bin/sh
# WebFeedEncoder.sh start|stop - starts the encoder in the background from the install folder,
# or stops the one it started (pid kept in tmp/WebFeedEncoder.pid); JAVA_OPTS passes JVM settings
cd "$(dirname "$0")/.." || exit 1
PIDFILE=tmp/WebFeedEncoder.pid
case "$1" in
start)
  nohup java $JAVA_OPTS -cp "webfeedencoder.jar:lib/*" uk.co.pellator.webfeedencoder.Encoder >logs/wrapper.log 2>&1 &
  echo $! >"$PIDFILE"
  ;;
stop)
  if [ -f "$PIDFILE" ]; then
    kill "$(cat "$PIDFILE")" 2>/dev/null
    rm -f "$PIDFILE"
  fi
  ;;
*)
  echo "Usage: $0 start|stop"
  exit 1
  ;;
esac

#!/bin/sh
# Stands in for the app's servers: starts the replacement (server.js) in the background when
# nothing answers on its port yet, after installing its packages and letting it make the
# certificate, the Java trust store and the hosts file (in $RUN_DIR, default stubs/backend/run).
# Waits until it answers. Env: PORT (443), RUN_DIR, DATA_FILE, TOKEN_TTL, BIND.
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
export PORT="${PORT:-443}"
export RUN_DIR="${RUN_DIR:-$DIR/run}"
mkdir -p "$RUN_DIR"
LOG="$RUN_DIR/server.log"

answers() {
    node -e '
const r = require("https").get({ host: process.env.BIND || "127.0.0.1", port: +process.env.PORT, path: "/health",
    rejectUnauthorized: false, timeout: 2000 }, (res) => process.exit(res.statusCode === 200 ? 0 : 1));
r.on("error", () => process.exit(1));
r.on("timeout", () => { r.destroy(); process.exit(1); });'
}

if answers; then
    echo "backend stand-in already answering on port $PORT"
    exit 0
fi
if [ ! -d "$DIR/node_modules/socket.io" ]; then
    (cd "$DIR" && npm ci --no-audit --no-fund --loglevel=error)
fi
# server.js writes $RUN_DIR/server.pid once it listens.
nohup node "$DIR/server.js" >>"$LOG" 2>&1 &
PID=$!
i=0
while ! answers; do
    i=$((i + 1))
    if [ $i -gt 60 ] || ! kill -0 "$PID" 2>/dev/null; then
        if answers; then break; fi
        echo "backend stand-in did not start; see $LOG" >&2
        tail -n 20 "$LOG" >&2
        exit 1
    fi
    sleep 0.5
done
echo "backend stand-in on https://${BIND:-127.0.0.1}:$PORT (pid $(cat "$RUN_DIR/server.pid"), log $LOG)"
echo "JVM: -Djdk.net.hosts.file=$RUN_DIR/hosts -Djavax.net.ssl.trustStore=$RUN_DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"

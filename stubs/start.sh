#!/bin/sh
# The start (see README): builds the app and its Robolectric host, then runs com.unity3d.player.ScriptHost
# with the game scripts' calls from the file given as $1, or from standard input.
# The app's data and the kept log live in $DEVICE_DIR (default: device/ in the project's root).
cd "$(dirname "$0")/.." || exit 2
mvn -q -B test-compile </dev/null >&2 || exit 2
export DEVICE_DIR="${DEVICE_DIR:-$PWD/device}"
export PATH="$PWD/stubs/bin:$PATH"
aar=target/aar
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath):$aar/androidx-test-monitor/classes.jar:$aar/androidx-core/classes.jar:$aar/bugly/classes.jar" \
  com.unity3d.player.ScriptHost "$@"

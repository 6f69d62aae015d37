#!/usr/bin/env bash
# The start: builds the app, then launches it in Robolectric (its host here) with the backend's
# stand-in from stubs/ running, prints the launcher screen's texts and writes its PNG under target/.
#   -i            then take commands on standard input (type, click, select, tab, back, launch, quit)
#   --version N   the update server offers version N
set -e
cd "$(dirname "$0")"
props=()
while [ $# -gt 0 ]; do
  case "$1" in
    -i) props+=(-Dstart.interactive=true) ;;
    --version) props+=(-Dbackend.versionCode="$2"); shift ;;
  esac
  shift
done
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Djava.security.manager=allow -Drobolectric.usePreinstrumentedJars=false -Drobolectric.useRealSpinnerSelection=true -Djdk.net.hosts.file=stubs/hosts "${props[@]}" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt):target/monitor/classes.jar" \
  com.example.host.Launch

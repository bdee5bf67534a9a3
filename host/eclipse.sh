#!/usr/bin/env bash
# Assembles Eclipse IDE 4.25 from the jars Maven copied to host/target/deps (the Eclipse bundles and the project's),
# then either starts it (eclipse.sh start) or runs the workbench tests inside it (eclipse.sh test).
# The stand-in device cloud (stubs/cloud-server) runs beside it on this machine.
set -euo pipefail
host=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$host")
target=$host/target
eclipse=$target/eclipse
port=${STANDIN_PORT:-8095}

build() {
  [ "${1:-}" = test ] || (cd "$root" && mvn -q -B install -DskipTests)
}

manifest_value() { # jar header
  { unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null || true; } | tr -d '\r' | awk -v h="$2:" '
    index($0, h) == 1 { v = substr($0, length(h) + 2); on = 1; next }
    on && /^ / { v = v substr($0, 2); next } { on = 0 } END { print v }' | sed 's/;.*//'
}

# Non-bundles get an OSGi manifest from bnd; the names Eclipse bundles require are kept.
wrap() { # jar bsn version out
  printf 'Import-Package: *;resolution:=optional\nExport-Package: *;version=%s\n-removeheaders: Bundle-RequiredExecutionEnvironment,Require-Capability\n' \
    "$3" > "$target/wrap.bnd"
  java -jar "$target/tools/biz.aQute.bnd.jar" wrap -f -b "$2" -v "$3" -p "$target/wrap.bnd" -o "$4" "$1" > /dev/null
}

assemble() {
  build "$mode"
  rm -rf "$eclipse" && mkdir -p "$eclipse/plugins" "$eclipse/configuration"
  local bundles=() jar name bsn version
  for jar in "$target"/deps/*.jar "$@"; do
    name=$(basename "$jar" .jar)
    case $name in xml-apis-ext-*|animal-sniffer-*|batik-shared-resources-*|commons-io-1.*|osgi.annotation-*|org.osgi.namespace.*) continue ;; esac
    bsn=$(manifest_value "$jar" Bundle-SymbolicName)
    version=$(manifest_value "$jar" Bundle-Version)
    wrapped=yes
    case $name in
      batik-*-1.14) bsn=org.apache.batik.${name#batik-}; bsn=${bsn%-1.14}; version=1.14.0 ;;
      xmlgraphics-commons-*) bsn=org.apache.xmlgraphics; version=2.6.0 ;;
      javax.inject-1) bsn=javax.inject; version=1.0.0 ;;
      jakarta.annotation-api-*) bsn=javax.annotation; version=1.3.5 ;;
      junit-4.*) bsn=org.junit; version=4.13.2 ;;
      hamcrest-core-1.3) bsn=org.hamcrest.core; version=1.3.0 ;;
      commons-jxpath-*) bsn=org.apache.commons.jxpath; version=1.3.0 ;; # its manifest makes the servlet imports mandatory
      *) if [ -n "$bsn" ]; then wrapped=; else
           bsn=$(echo "$name" | sed -E 's/-[0-9].*//'); version=$(echo "$name" | sed -E 's/^.*-([0-9][0-9.]*).*/\1/; s/\.$//'); fi ;;
    esac
    if [ -n "$wrapped" ]; then
      wrap "$jar" "$bsn" "$version" "$eclipse/plugins/${bsn}_$version.jar"
    else
      cp "$jar" "$eclipse/plugins/${bsn}_$version.jar"
    fi
    case $bsn in
      org.eclipse.osgi|org.eclipse.equinox.launcher) ;;
      org.eclipse.swt.gtk.*) bundles+=("reference:file:${bsn}_$version.jar") ;;
      org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) bundles+=("reference:file:${bsn}_$version.jar@2:start") ;;
      org.eclipse.core.runtime) bundles+=("reference:file:${bsn}_$version.jar@start") ;;
      *) bundles+=("reference:file:${bsn}_$version.jar") ;;
    esac
  done
  { echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
    echo "osgi.bundles.defaultStartLevel=4"
    echo "eclipse.application=org.eclipse.ui.ide.workbench"
    echo "eclipse.ignoreApp=false"
    echo "osgi.instance.area.default=@user.home/workspace"; } > "$eclipse/configuration/config.ini"
}

display() {
  if [ -z "${DISPLAY:-}" ]; then
    Xvfb :99 -screen 0 1280x900x24 -nolisten tcp > /dev/null 2>&1 &
    xvfb=$!
    export DISPLAY=:99
    sleep 2
  fi
}

standin() { # port log
  java -Dstandin.port="$1" -Dstandin.data="$target/standin-data" -jar "$root/stubs/cloud-server/target/cloud-server.jar" > "$2" 2>&1 &
  server=$!
  for _ in $(seq 60); do
    grep -q "listening on" "$2" && return 0
    sleep 1
  done
  echo "the stand-in cloud did not start; see $2" >&2
  return 1
}

launch() { # workspace, extra vm args...
  local ws=$1; shift
  java "$@" -jar "$eclipse"/plugins/org.eclipse.equinox.launcher_*.jar -configuration "$eclipse/configuration" \
    -data "$ws" -application org.eclipse.ui.ide.workbench -nosplash -consoleLog
}

cleanup() {
  [ -z "${server:-}" ] || kill "$server" 2> /dev/null || true
  [ -z "${xvfb:-}" ] || kill "$xvfb" 2> /dev/null || true
}
trap cleanup EXIT

mode=${1:-start}
case $mode in
  start)
    assemble
    display
    standin "$port" "$target/standin.log"
    echo "Stand-in cloud: http://localhost:$port (users and access keys: stubs/cloud-server/standin.json)"
    launch "${2:-$HOME/workspace}"
    ;;
  test)
    . "$host/src/test/workbench-tests.sh"
    ;;
  *) echo "usage: eclipse.sh [start [workspace] | test]" >&2; exit 2 ;;
esac

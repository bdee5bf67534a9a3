# Sourced by eclipse.sh test: packs the workbench test runner and each plug-in module's test classes (as a fragment of
# its bundle), assembles Eclipse with them, starts the stand-in cloud and runs the tests tagged "workbench" inside.
tests=$target/test-bundles
rm -rf "$tests" && mkdir -p "$tests/runner"
cp -r "$target/test-classes/." "$host/src/test/bundle/plugin.xml" "$target/tools/junit-platform-console-standalone.jar" "$tests/runner/"
{ echo "Bundle-ManifestVersion: 2"
  echo "Bundle-SymbolicName: com.torlelin.stae.testrunner;singleton:=true"
  echo "Bundle-Version: 1.0.0"
  echo "Bundle-ActivationPolicy: lazy"
  echo "Bundle-ClassPath: .,junit-platform-console-standalone.jar"
  echo "Require-Bundle: org.eclipse.core.runtime,org.eclipse.ui"
  echo "Export-Package: $(unzip -Z1 "$target/tools/junit-platform-console-standalone.jar" | grep '\.class$' \
    | sed 's|/[^/]*$||' | sort -u | grep -E '^org/(junit/(jupiter|platform)|opentest4j|apiguardian)' | grep -v shadow \
    | tr / . | sed '1!s/^/ /; $!s/$/,/')"
} > "$tests/runner.mf"
jar cfm "$tests/com.torlelin.stae.testrunner.jar" "$tests/runner.mf" -C "$tests/runner" .
extra=("$tests/com.torlelin.stae.testrunner.jar")
# a fragment imports only the test libraries dynamically: a package its plug-in does not import fails as outside the tests
for module in 005_stae 001_torlelin 004_stae; do
  classes=$root/$module/target/test-classes
  [ -n "$(find "$classes" -name '*Test.class' 2> /dev/null | head -1)" ] || continue
  bsn=$(sed -n "s/^Bundle-SymbolicName: *\([^;]*\).*/\1/p" "$root/$module/META-INF/MANIFEST.MF" | tr -d "\r")
  printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s.tests\nBundle-Version: 1.0.0\nFragment-Host: %s\nDynamicImport-Package: org.junit.*,org.opentest4j.*,org.apiguardian.*\n' \
    "$bsn" "$bsn" > "$tests/$module.mf"
  jar cfm "$tests/$bsn.tests.jar" "$tests/$module.mf" -C "$classes" .
  extra+=("$tests/$bsn.tests.jar")
done
assemble "${extra[@]}"
display
rm -rf "$target/standin-data" # each run starts with no uploaded applications
standin 0 "$target/standin-test.log"
key=$(grep -o '"key": *"[^"]*"' "$root/stubs/cloud-server/standin.json" | head -1 | sed 's/.*: *"//; s/"$//' || true)
url=$(grep -o 'http://localhost:[0-9]*' "$target/standin-test.log" | head -1 || true)
rm -rf "$target/workbench-ws" "$target/workbench-home" "$target/workbench-result.txt"
timeout 1500 bash -c "$(declare -f launch); eclipse='$eclipse'; launch '$target/workbench-ws' -Duser.home='$target/workbench-home' -Dstae.tests.result='$target/workbench-result.txt' -Dstandin.url='$url' -Dstandin.accessKey='$key' -Dstandin.settings='$root/stubs/cloud-server/standin.json'" || true
cat "$target/workbench-result.txt" 2> /dev/null || { echo "0 passed, 1 failed (the workbench ended without a result)"; exit 1; }
grep -q ' 0 failed' "$target/workbench-result.txt"

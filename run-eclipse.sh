#!/usr/bin/env bash
# Builds the plug-in and the stand-ins in stubs/, then starts Eclipse with them.
#   ./run-eclipse.sh        starts the workbench on the workspace folder workspace/, kept between starts
#   ./run-eclipse.sh test   starts it with the test fragment on a fresh workspace; exits with the tests' result
# Without a desktop, run it under xvfb-run -a.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
mvn -q -B -f stubs/pom.xml install
mvn -q -B package

eclipse=$root/target/eclipse
plugins=$eclipse/plugins
wrap() { # wrap NAME VERSION EXPORT JAR: makes a plain jar a bundle
  printf 'Export-Package: %s\nImport-Package: *;resolution:=optional\n' "$3" > "$eclipse/$1.bnd"
  java -jar "$eclipse/bnd.jar" wrap -p "$eclipse/$1.bnd" -b "$1" -v "$2" -o "$eclipse/$1.jar" "$4" > /dev/null
}
if [ ! -f "$eclipse/org.apache.batik.css.jar" ]; then
  batik=$eclipse/batik
  rm -rf "$batik" && mkdir -p "$batik"
  for jar in batik-css batik-util batik-i18n batik-constants batik-shared-resources xml-apis-ext xmlgraphics-commons; do
    (cd "$batik" && unzip -qo "$plugins/$jar"-*.jar)
  done
  rm -rf "$batik/META-INF"
  (cd "$batik" && jar cf ../batik.jar .)
  wrap org.apache.batik.css 1.17.0 'org.w3c.css.sac.*;version=1.3.0,*' "$eclipse/batik.jar"
fi
[ -f "$eclipse/org.apache.commons.jxpath.jar" ] || wrap org.apache.commons.jxpath 1.3.0 '*;version=1.3' "$plugins"/commons-jxpath-1.3.jar

bundles="reference:file:$root/target/classes/,reference:file:$root/stubs/target/classes/"
bundles+=",reference:file:$eclipse/org.apache.batik.css.jar,reference:file:$eclipse/org.apache.commons.jxpath.jar"
for jar in "$plugins"/*.jar; do
  name=$(unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
  case "$name" in
    ""|org.eclipse.osgi|org.apache.commons.jxpath) continue ;;
    org.apache.felix.scr) level=@1:start ;;
    org.eclipse.equinox.common|org.eclipse.equinox.event) level=@2:start ;;
    org.eclipse.core.runtime) level=@start ;;
    *) level= ;;
  esac
  bundles+=",reference:file:$jar$level"
done

data=$root/workspace
server=$root/stubs/server.xml
if [ "${1:-}" = test ]; then
  bundles+=",reference:file:$root/target/test-classes/"
  data=$root/target/test-workspace
  rm -rf "$data"
  server=$root/target/test-server.xml
  cp stubs/server.xml "$server"
fi
mkdir -p "$eclipse/configuration"
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n' "$bundles" > "$eclipse/configuration/config.ini"

exec java -Dosgi.framework="file:$(echo "$plugins"/org.eclipse.osgi-*.jar)" -Dcom.vd.cc.server.data="$server" -jar "$eclipse/launcher.jar" -clean \
  -configuration "$eclipse/configuration" -data "$data" -consoleLog -application org.eclipse.ui.ide.workbench

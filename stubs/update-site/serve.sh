#!/usr/bin/env bash
# Stand-in for the update site: publishes VERSION in FOLDER (a page and a small .tar.gz) and serves it on port 443.
# Usage: stubs/update-site/serve.sh VERSION [FOLDER]   (run from the project folder, after the build)
set -euo pipefail
version=$1
site=${2:-target/update-site}
here=$(dirname "$0")
name=ModernEon-$version-linux-x64.tar.gz
mkdir -p "$site/releases/v$version"
echo "ModernEon $version" > "$site/VERSION.txt"
tar czf "$site/releases/v$version/$name" -C "$site" VERSION.txt
printf '<h2>Download %s</h2>\n<a href="/releases/v%s/%s">%s</a>\n' "$version" "$version" "$name" "$name" > "$site/index.html"
exec java -Djavax.net.ssl.keyStore="$here/site.p12" -Djavax.net.ssl.keyStorePassword=changeit \
    -cp target/moderneon.jar updatesite.UpdateSite "$site"

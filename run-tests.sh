#!/bin/bash
# One command from a clean checkout: installs Debian's aapt and android-framework-res if they are
# missing, then builds the app and runs all tests.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null 2>&1 || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi
exec mvn -B -ntp test "$@"

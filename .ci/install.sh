#!/bin/bash
# Installs what the build needs from Debian when missing: aapt (v1) and the framework resources it links against.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -q
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q aapt android-framework-res
fi
command -v mvn >/dev/null || { echo "Maven (mvn) and a JDK 17 are needed" >&2; exit 1; }

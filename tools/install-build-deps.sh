#!/usr/bin/env bash
# Installs the Debian packages the Maven build needs (aapt + API 29 framework-res.apk, unzip).
# Safe to run repeatedly; needs root (or sudo).
set -euo pipefail
if command -v aapt >/dev/null 2>&1 && [ -f /usr/share/android-framework-res/framework-res.apk ] \
   && command -v unzip >/dev/null 2>&1; then
  exit 0
fi
SUDO=""; [ "$(id -u)" -eq 0 ] || SUDO="sudo"
$SUDO apt-get update -q
DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q --no-install-recommends \
  aapt android-framework-res unzip

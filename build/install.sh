#!/usr/bin/env bash
# Installs what a new machine lacks: Debian's aapt, its framework resources (API 29) and unzip, and
# the npm packages (Capacitor's Android code).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
fi
npm ci --no-audit --no-fund

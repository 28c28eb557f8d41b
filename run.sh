#!/usr/bin/env bash
# Starts the vending kiosk under Robolectric with all its stand-ins (see README, "Start the program").
# Build once first: mvn -B install -DskipTests
set -euo pipefail
cd "$(dirname "$0")"
exec mvn -B -q -pl app exec:exec@run "$@"

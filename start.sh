#!/usr/bin/env bash
# Starts the speaker here: mosquitto on 127.0.0.1:61613, the OTA backend stand-in on port 80
# serving a firmware folder, and the device booted under Robolectric for the given time, with its
# log on the terminal.  Usage: ./start.sh [seconds] [firmware folder] [-Dstart.KEY=VALUE ...]
cd "$(dirname "$0")" || exit 1
mvn -q test -Dtest=StartDevice -Dsurefire.failIfNoSpecifiedTests=false -Dredirect.output=false \
    -Dstart.seconds="${1:-600}" -Dstart.firmware="$(realpath -m "${2:-firmware}")" "${@:3}"

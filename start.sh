#!/bin/bash
# Starts the app under Robolectric: the manifest's launcher activity, its on-screen texts, and a PNG of the window.
# FWQ_CONFIG_URL (or -Dfwq.config.url=...) names where the engine stand-in fetches the remote config.
set -e
cd "$(dirname "$0")"
bash .ci/install.sh
mvn -q -B -Dstyle.color=never test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false ${FWQ_CONFIG_URL:+-Dfwq.config.url=$FWQ_CONFIG_URL} "$@"

#!/usr/bin/env bash
# The test command: starts what the tests need, then runs them under Xvfb.
set -eu
here=$(cd "$(dirname "$0")/.." && pwd)
bash "$here/stubs/services.sh"
cd "$here"
xvfb-run -a -s "-screen 0 1024x768x24" mvn -B test

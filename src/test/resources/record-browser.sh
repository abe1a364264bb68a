#!/bin/sh
# Test stand-in for the system browser: records the address it is asked to open.
echo "$1" >> browser.log

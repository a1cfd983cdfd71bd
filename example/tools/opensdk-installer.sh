#!/bin/sh
# Installs the OpenSDK into the folder given as its argument.
mkdir -p "$1/bin" && echo "Stands for the OpenSDK." > "$1/bin/opensdk"

#!/usr/bin/env bash
# Generates R.java and target/resources.ap_ with aapt, and the AIDL interfaces with aidl.
# Argument: the framework-res.apk to link the resources against.
set -euo pipefail
framework_res="$1"
mkdir -p target/generated-sources/r target/generated-sources/aidl
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -I "$framework_res" \
    -J target/generated-sources/r -F target/resources.ap_
find src/main/aidl -name '*.aidl' -print0 | xargs -0 aidl --lang=java -I src/main/aidl -o target/generated-sources/aidl

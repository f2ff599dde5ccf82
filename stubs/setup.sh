#!/bin/sh
# Setup step (run as root): installs Debian's packages that the build and the stand-ins need, and
# links Debian's ffmpeg tool where the app runs it (Constants.FFMPEGPATH), in place of the ffmpeg
# binary that the app would ship on a phone.
set -e
packages="aapt android-framework-res libavformat-dev ffmpeg"
dpkg -s $packages >/dev/null 2>&1 || { apt-get update && apt-get install -y $packages; }
mkdir -p /data/data/com.nornerix.wifiendoscope
ln -sf "$(command -v ffmpeg)" /data/data/com.nornerix.wifiendoscope/ffmpeg

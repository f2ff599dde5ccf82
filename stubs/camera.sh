#!/bin/sh
# Stand-in for the WiFi endoscope camera: serves a moving test picture as an MJPEG stream
# (multipart JPEG over HTTP) on 127.0.0.1, to one client at a time, again after each client.
# The app's camera_url setting points here. Usage: stubs/camera.sh [port]
port=${1:-8080}
trap 'kill $pid 2>/dev/null; exit' INT TERM
while true; do
	ffmpeg -nostdin -loglevel fatal -re -f lavfi -i testsrc=size=640x480:rate=10 \
		-f mpjpeg -q:v 5 -listen 1 "http://127.0.0.1:$port/" &
	pid=$!
	wait $pid
	sleep 0.2
done

#!/usr/bin/env bash
# Starts the game-server stand-in (ports 8680 and 8681 of this machine) and the client in
# MicroEmulator, in a window; under Xvfb when there is no display. The emulated phone's record
# stores and files live in target/phone; each SMS the client sends is recorded in target/sms.log.
set -e
cd "$(dirname "$0")"
[ -f target/avacs.jar ] || mvn -q package -DskipTests
FILES=target/phone/.microemulator/filesystem/root1
mkdir -p "$FILES/music" "$FILES/empty"
cp -n src/main/resources/icon.png "$FILES/"
cp -n src/main/resources/ring.mid "$FILES/music/"
java -cp target/avacs.jar:target/avacs-stubs.jar gameserver.GameServer 8680 8681 &
SERVER=$!
trap 'kill $SERVER $XVFB 2>/dev/null' EXIT
if [ -z "$DISPLAY" ]; then
  Xvfb :77 -screen 0 800x600x24 & XVFB=$! DISPLAY=:77; export DISPLAY
  echo "The emulator runs on display :77 (Xvfb)"
fi
L=target/lib
java -Duser.home=target/phone -Dsms.log=target/sms.log \
  -cp target/avacs-stubs.jar:$L/microemulator-2.0.4.jar:$L/microemu-jsr-75-2.0.4.jar:$L/microemu-jsr-120-2.0.3.jar \
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem \
  --appclasspath target/avacs.jar --propertiesjad "${JAD:-target/avacs.jad}" avacs.AppHost

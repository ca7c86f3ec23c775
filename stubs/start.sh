#!/bin/bash
# Starts the program: the frames server, the BlueCove emulator service, the receiving phone and MicroEmulator
# with the MIDlet. Build first: mvn -q -f stubs/pom.xml install && mvn -q package
# All state goes under run/: outbox/ (sent MMS/SMS), received/ (Bluetooth), home/ (phone file system, RMS), logs/.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=$ROOT/run
PORT=8079
M2=$HOME/.m2/repository
ME=$M2/org/microemu
BT=$M2/net/sf/bluecove
STUBS=$ROOT/stubs/target/stubs-1.0.0.jar
EMU=$ME/microemu-javase-swing/2.0.4/microemu-javase-swing-2.0.4.jar:$ME/microemu-javase/2.0.4/microemu-javase-2.0.4.jar
EMU=$EMU:$ME/microemu-midp/2.0.4/microemu-midp-2.0.4.jar:$ME/microemu-cldc/2.0.4/microemu-cldc-2.0.4.jar
EMU=$EMU:$M2/asm/asm/3.1/asm-3.1.jar:$ME/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar
BLUECOVE=$BT/bluecove/2.1.0/bluecove-2.1.0.jar:$BT/bluecove-emu/2.1.0/bluecove-emu-2.1.0.jar
JAR=$ROOT/target/midlet.jar
JAD=$ROOT/target/MainMIDlet.jad

# MicroEmulator's JSR-75 file system is ${user.home}/.microemulator/filesystem, each folder there a root: the folder
# c: is the root of the app's file:///c:/pictures/, which gets the sample photos.
PHOTOS=$RUN/home/.microemulator/filesystem/c:/pictures
if [ ! -d "$PHOTOS" ]; then
    mkdir -p "$PHOTOS"
    cp "$ROOT"/stubs/photos/*.jpg "$PHOTOS/"
fi
mkdir -p "$RUN/outbox" "$RUN/received" "$RUN/logs"

PIDS=
trap 'kill $PIDS 2>/dev/null' EXIT
trap 'exit 1' INT TERM
java -Djava.awt.headless=true -Dframes.dir="$ROOT/stubs/frames" -cp "$STUBS" stubs.FramesServer $PORT \
    > "$RUN/logs/frames.log" 2>&1 &
PIDS="$PIDS $!"
java -Dbluecove.emulator.properties="$ROOT/stubs/bluecove.emulator.properties" -cp "$BLUECOVE" \
    com.intel.bluetooth.rmi.Server > "$RUN/logs/bluetooth.log" 2>&1 &
PIDS="$PIDS $!"
until (echo > /dev/tcp/127.0.0.1/8090) 2>/dev/null; do sleep 0.2; done
java -Dbluecove.stack=emulator -Dbluecove.deviceID=1 -Dphone.dir="$RUN/received" -cp "$STUBS:$BLUECOVE" \
    stubs.ReceivingPhone > "$RUN/logs/phone.log" 2>&1 &
PIDS="$PIDS $!"

# The stubs jar goes first: its javax.microedition.media.Manager shadows MicroEmulator's.
# MicroEmulator's jars go before BlueCove's: both ship javax.microedition.io.Connector.
java -cp "$STUBS:$EMU:$BLUECOVE:$JAR" -Duser.home="$RUN/home" -Dbluecove.stack=emulator \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -Doutbox.dir="$RUN/outbox" \
    org.microemu.app.Main --resizableDevice 240 320 --impl org.microemu.cldc.file.FileSystem \
    MainMIDlet --propertiesjad "$JAD" &
PIDS="$PIDS $!"
wait $!

#!/bin/sh
# Run by the service's restart command (CPService.restart) from <working folder>/bin: stops the
# service that started it and starts it again with the same command line and working folder.
PID=$PPID
cd "$(readlink /proc/$PID/cwd)" || exit 1
exec >> log/restart.log 2>&1 < /dev/null
cat /proc/$PID/cmdline > bin/.restart.args
echo "$(date) restarting service pid=$PID"
kill $PID
while kill -0 $PID 2>/dev/null; do sleep 1; done
setsid nohup xargs -0 -a bin/.restart.args env > /dev/null 2>&1 &

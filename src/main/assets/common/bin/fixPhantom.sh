# Lifts Android's phantom process limit through the debug bridge that the guide connected, then
# prints the limit now in force as "max_phantom_processes: <value>".
"$BIN/adb" shell /system/bin/device_config set_sync_disabled_for_tests persistent
"$BIN/adb" shell /system/bin/device_config put activity_manager max_phantom_processes 2147483647
echo "max_phantom_processes: $("$BIN/adb" shell /system/bin/device_config get activity_manager max_phantom_processes)"

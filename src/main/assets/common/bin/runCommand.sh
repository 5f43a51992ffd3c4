# Runs the command given as arguments through the shell, with $BIN set to this folder and
# STD_INPUT, when set, on its standard input; errors go to the output too.
# PhantomProcessKillingDisablingGuideActivity.runCommand sets COMMON_FILESYSTEM and the rest.
BIN="$COMMON_FILESYSTEM/bin"
HOME="$COMMON_FILESYSTEM_HOME"
export BIN HOME
if [ -n "${STD_INPUT+set}" ]; then
	printf '%s\n' "$STD_INPUT" | eval "$*" 2>&1
else
	eval "$*" 2>&1 < /dev/null
fi

#!/bin/sh
# Stand-in for Network Connect's installNC.sh (the root install of the ncsvc
# service). The launcher only copies it; the xlaunchNC.sh stand-in installs
# the ncsvc stand-in.
echo "installNC.sh stand-in: nothing to install"

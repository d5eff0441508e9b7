#!/bin/sh
# Stand-in for Network Connect's xlaunchNC.sh, which InstallNC runs as
# "sh xlaunchNC.sh <dir>" once it has copied the package's files into <dir>:
# it installs the ncsvc stand-in in <dir>, and lists in <dir>/missing.rpt
# the package's files that are missing there (InstallNC shows that list).
dir=$1
cat > "$dir/ncsvc" <<'NCSVC'
#!/bin/sh
# Stand-in for Network Connect's ncsvc service, installed by the xlaunchNC.sh
# stand-in: each call adds its arguments as one line to ncsvc.calls beside it.
echo "$*" >> "$(dirname "$0")/ncsvc.calls"
NCSVC
chmod 755 "$dir/ncsvc"
rm -f "$dir/missing.rpt"
for f in NC.jar ncdiag installNC.sh libncui.so; do
    [ -s "$dir/$f" ] || echo "$f" >> "$dir/missing.rpt"
done
echo "ncsvc installed in $dir"

#!/usr/bin/env bash
# Unpacks the classes of each AAR in $1 into the class folder $2. With $3, also writes there the
# androidx.core.R that AARs don't ship (ViewCompat needs R.id), from core's R.txt, with distinct
# placeholder ids in the app's range (View.setTag refuses others).
set -e
mkdir -p "$2"
for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    t=$(mktemp -d)
    unzip -qo "$a" classes.jar R.txt -d "$t" 2>/dev/null || true
    [ -f "$t/classes.jar" ] && unzip -qqo "$t/classes.jar" -x 'META-INF/*' -d "$2"
    if [ -n "$3" ] && [ -f "$t/R.txt" ] && [[ "$(basename "$a")" == core-1* ]]; then
        mkdir -p "$3/androidx/core"
        awk 'BEGIN { print "package androidx.core;\npublic final class R {\n    public static final class id {" }
             $1 == "int" && $2 == "id" { printf "        public static int %s = 0x%x;\n", $3, 2130640896 + n++ }
             END { print "    }\n}" }' "$t/R.txt" > "$3/androidx/core/R.java"
    fi
    rm -rf "$t"
done

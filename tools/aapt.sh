#!/usr/bin/env bash
# Links the app's resources with those of every unpacked AAR into R.java files and target/nativecheck.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
res=() packages=()
for dir in target/aars/*/ target/test-aars/*/; do
  values="$dir/res/values/values.xml"
  if [ -f "$values" ]; then
    sed -i -E 's#<id name="([^"]+)"/>#<item name="\1" type="id"/>#g; /android:lStar/d' "$values"
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p target/generated-sources/r
# The framework-res.apk that aapt reads here predates the "microphone" service type; the manifest keeps it.
mkdir -p target/aapt
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > target/aapt/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}")
link=(aapt package -f --auto-add-overlay --no-version-vectors -M target/aapt/AndroidManifest.xml
  -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk)
"${link[@]}" -m -J target/generated-sources/r ${extra:+--extra-packages "$extra"} -F target/nativecheck.ap_
# The same app built without its deployment setting, so that it takes the diagnostic path (DiagnosticPathTest).
"${link[@]}" --ignore-assets '!.svn:!.git:!.ds_store:!*.scc:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~:!deployment.properties' \
  -F target/nativecheck-diagnostic.ap_

#!/usr/bin/env bash
# Une os recursos do app aos das AARs com o aapt do Debian, gera as classes R das bibliotecas,
# põe as classes das AARs em target/classes (as dos testes em target/test-classes) e diz ao Robolectric onde estão manifesto e recursos.
set -euo pipefail
cd "$(dirname "$0")/../.."
alvo="$PWD/target"
rm -rf "$alvo/aar-unpacked" "$alvo/generated-sources/r"
mkdir -p "$alvo/aar-unpacked" "$alvo/generated-sources/r" "$alvo/classes" "$alvo/test-classes/com/android/tools"

recursos=()
pacotes=()
for aar in "$alvo"/aar/*.aar; do
    dir="$alvo/aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$alvo/classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        # O aapt do Debian não aceita <id name="x"/> em res/values
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        recursos+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pacote=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n1 | cut -d'"' -f2)
        case "$pacote" in
            androidx.recyclerview|androidx.lifecycle.runtime) ;; # R commitado em src/main/java
            *) pacotes+=("$pacote") ;;
        esac
    fi
done

# As AARs só dos testes (Robolectric) entram em target/test-classes
for aar in "$alvo"/aar-test/*.aar; do
    if [ ! -f "$alvo/aar/$(basename "$aar")" ]; then
        dir="$alvo/aar-unpacked/test-$(basename "$aar" .aar)"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar" classes.jar && cd "$alvo/test-classes" && jar xf "$dir/classes.jar")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$alvo/generated-sources/r" -F "$alvo/stonetv.ap_" \
    --extra-packages "$(IFS=:; echo "${pacotes[*]}")"

# As classes R commitadas em src/main/java são as usadas
rm -f "$alvo/generated-sources/r/com/mideria/stonetv/R.java" \
    "$alvo/generated-sources/r/androidx/recyclerview/R.java" \
    "$alvo/generated-sources/r/androidx/lifecycle/runtime/R.java"

cat > "$alvo/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$alvo/stonetv.ap_
android_custom_package=com.mideria.stonetv
PROPS

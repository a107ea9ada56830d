#!/usr/bin/env python3
"""Puts the AARs' classes on the class path and links all resources for Robolectric.

Runs in generate-sources: unpacks each AAR copied to target/aars (classes.jar and libs/*.jar
into target/classes), links the app's, Capacitor's and the AARs' resources with Debian's aapt
into target/resources.apk, keeps the library R classes it makes, and writes the
test_config.properties through which Robolectric finds the apk, manifest and assets.
Usage: android_resources.py <Capacitor's src/main folder>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
CAPACITOR = sys.argv[1]
TARGET = os.path.join(BASE, "target")
MAIN = os.path.join(BASE, "src", "main")
GEN = os.path.join(TARGET, "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = 0x01010647
EXTRA_PACKAGES = [
    "androidx.activity", "androidx.appcompat", "androidx.appcompat.resources",
    "androidx.coordinatorlayout", "androidx.core", "androidx.fragment",
    "androidx.lifecycle.runtime", "androidx.lifecycle.viewmodel", "androidx.savedstate",
    "androidx.startup", "com.getcapacitor.android",
]


def unpack_aars():
    """Returns the res folders of the AARs, made readable for aapt 1."""
    res_dirs = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        out = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as archive:
            archive.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as archive:
                    archive.extractall(os.path.join(TARGET, "classes"))
        res = os.path.join(out, "res")
        if os.path.isdir(res):
            for values in glob.glob(os.path.join(res, "values*", "*.xml")):
                with open(values, encoding="utf-8") as handle:
                    text = handle.read()
                # aapt 1 knows neither the <id> tag nor API 31's android:lStar.
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
                with open(values, "w", encoding="utf-8") as handle:
                    handle.write(text)
            res_dirs.append(res)
    return res_dirs


def merge_assets():
    assets = os.path.join(TARGET, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(CAPACITOR, "assets"), assets)
    shutil.copytree(os.path.join(MAIN, "assets"), assets, dirs_exist_ok=True)
    return assets


def aapt_manifest():
    """API 29's framework-res knows no foregroundServiceType="microphone": aapt gets a copy without it."""
    with open(os.path.join(MAIN, "AndroidManifest.xml"), encoding="utf-8") as handle:
        text = re.sub(r'\s*android:foregroundServiceType="[^"]*"', "", handle.read())
    path = os.path.join(TARGET, "aapt", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as handle:
        handle.write(text)
    return path


def put_back_lstar(r_java):
    """Core's classes read ColorStateListItem_android_lStar: the attribute goes back into the array."""
    with open(r_java, encoding="utf-8") as handle:
        text = handle.read()
    found = re.search(r"public static final int\[\] ColorStateListItem = \{([^}]*)\};", text)
    if not found:
        return
    ids = [int(value, 16) for value in re.findall(r"0x[0-9a-fA-F]+", found.group(1))]
    at = sum(1 for value in ids if value < LSTAR)
    ids.insert(at, LSTAR)
    array = "public static final int[] ColorStateListItem = {\n            " + ", ".join("0x%08x" % value for value in ids) + "\n        };"
    text = text[:found.start()] + array + text[found.end():]
    text = re.sub(
        r"(public static final int ColorStateListItem_\w+ = )(\d+);",
        lambda match: match.group(1) + str(int(match.group(2)) + (int(match.group(2)) >= at)) + ";",
        text,
    )
    text = text.replace(array, array + "\n        public static final int ColorStateListItem_android_lStar = %d;" % at)
    with open(r_java, "w", encoding="utf-8") as handle:
        handle.write(text)


def main():
    res_dirs = unpack_aars()
    assets = merge_assets()
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    apk = os.path.join(TARGET, "resources.apk")
    command = ["aapt", "package", "-f", "-m", "-J", GEN, "-M", aapt_manifest(),
               "-S", os.path.join(MAIN, "res"), "-S", os.path.join(CAPACITOR, "res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-A", assets, "-I", FRAMEWORK, "--auto-add-overlay",
                "--extra-packages", ":".join(EXTRA_PACKAGES), "-F", apk]
    subprocess.run(command, check=True)
    # The committed ru/pririvo/app/R.java keeps its ids; res/values/public.xml pins them.
    os.remove(os.path.join(GEN, "ru", "pririvo", "app", "R.java"))
    for r_java in glob.glob(os.path.join(GEN, "**", "R.java"), recursive=True):
        put_back_lstar(r_java)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as handle:
        handle.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n"
                     "android_custom_package=ru.pririvo.app\n"
                     % (apk, os.path.join(MAIN, "AndroidManifest.xml"), assets))


if __name__ == "__main__":
    main()

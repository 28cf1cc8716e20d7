#!/usr/bin/env python3
"""The Android build steps Maven has no plugin for, run at generate-sources from the project's root.

- Unpacks every AAR that maven-dependency-plugin copied (target/aars/main: compile and runtime; target/aars/all:
  also test) and puts its classes.jar and libs/*.jar into target/classes, or target/test-classes for test-only ones.
- Makes the libraries' resources readable by Debian's aapt 1, merges the libraries' manifest components into
  the app's manifest, and runs aapt for R.java (app and libraries) and the resource APK.
- Writes com/android/tools/test_config.properties for Robolectric.
"""
import glob
import os
import re
import shutil
import subprocess
import xml.etree.ElementTree as ET
import zipfile

PACKAGE = "io.zalderel.droid.beacon"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = os.path.abspath("target")
ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
A_NAME = "{%s}name" % ANDROID


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            path = os.path.join(T, "aar-jars", os.path.basename(aar) + "-" + os.path.basename(name))
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(z.read(name))
            with zipfile.ZipFile(path) as jar:
                for entry in jar.namelist():
                    if not entry.endswith("/") and entry != "module-info.class" and not entry.startswith("META-INF/versions/"):
                        jar.extract(entry, into)


def fix_resources(src, dest):
    """Copies an AAR's res/ with the aapt2-only forms rewritten for aapt 1."""
    for folder in os.listdir(src):
        m = re.search(r"-v(\d+)$", folder)
        if m and int(m.group(1)) >= 30:
            continue
        for name in os.listdir(os.path.join(src, folder)):
            s = os.path.join(src, folder, name)
            d = os.path.join(dest, folder, name)
            os.makedirs(os.path.dirname(d), exist_ok=True)
            if not name.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding="utf-8").read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
            text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
            text = text.replace('"@id/', '"@+id/')
            text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', text)
            with open(d, "w", encoding="utf-8") as f:
                f.write(text)


def merge_manifests(app_manifest, libraries):
    ET.register_namespace("android", ANDROID)
    ET.register_namespace("tools", TOOLS)
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    app = root.find("application")
    have = {e.get(A_NAME): e for e in root.iter() if e.get(A_NAME)}
    for lib_manifest in libraries:
        text = open(lib_manifest, encoding="utf-8").read().replace("${applicationId}", PACKAGE)
        lib = ET.fromstring(text)
        lib_pkg = lib.get("package")
        elements = [e for e in lib if e.tag in ("uses-permission", "permission")]
        lib_app = lib.find("application")
        if lib_app is not None:
            elements += list(lib_app)
        for e in elements:
            if e.get("{%s}node" % TOOLS) == "remove":
                continue
            name = e.get(A_NAME)
            if name and name.startswith("."):
                name = lib_pkg + name
                e.set(A_NAME, name)
            if name in have:
                # The same component from several libraries: one element with all their meta-data.
                known = {m.get(A_NAME) for m in have[name]}
                have[name].extend(m for m in e if m.get(A_NAME) not in known)
                continue
            if not name:
                continue
            have[name] = e
            for el in e.iter():
                for key in [k for k in el.attrib if k.startswith("{%s}" % TOOLS)]:
                    del el.attrib[key]
            (root if e.tag in ("uses-permission", "permission") else app).append(e)
    merged = os.path.join(T, "AndroidManifest.xml")
    tree.write(merged, encoding="utf-8", xml_declaration=True)
    return merged


def main():
    main_aars = {os.path.basename(p) for p in glob.glob(os.path.join(T, "aars/main/*.aar"))}
    res_dirs, packages, manifests = [], [], []
    for aar in sorted(glob.glob(os.path.join(T, "aars/all/*.aar"))):
        name = os.path.basename(aar)
        is_main = name in main_aars
        unpack_classes(aar, os.path.join(T, "classes" if is_main else "test-classes"))
        if not is_main:
            continue
        out = os.path.join(T, "aar", name[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out, [n for n in z.namelist() if n.startswith("res/") or n == "AndroidManifest.xml"])
        manifest = os.path.join(out, "AndroidManifest.xml")
        manifests.append(manifest)
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            fixed = os.path.join(T, "aar-res", name[:-4])
            fix_resources(res, fixed)
            res_dirs.append(fixed)
            pkg = ET.parse(manifest).getroot().get("package")
            if pkg not in packages:
                packages.append(pkg)

    merged = merge_manifests("src/main/AndroidManifest.xml", manifests)
    gen = os.path.join(T, "generated-sources/r")
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(T, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", merged,
           "-I", FRAMEWORK, "-S", "src/main/res"]
    for r in res_dirs:
        cmd += ["-S", r]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    cmd += ["-J", gen, "--extra-packages", ":".join(packages), "-F", apk]
    subprocess.run(cmd, check=True)

    config = os.path.join(T, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (merged, apk, PACKAGE))


if __name__ == "__main__":
    main()

"""The Android part of the build, run by Maven (generate-sources) in the project root.

Maven copies the AARs into <build dir>/aars (main code) and <build dir>/test-aars (Robolectric's);
each is unpacked beside itself. The main ones' classes join the class path (their classes.jar is
extracted into <build dir>/classes; surefire names the test ones' classes.jar). Debian's aapt makes
the R classes of this app and of every AAR (one resource table, so their ids agree) and the
resource apk, which Robolectric reads with this manifest through com/android/tools/test_config.properties.
"""
import filecmp, glob, os, re, shutil, subprocess, sys, zipfile

out = sys.argv[1]
classes = os.path.join(out, "classes")
gen = os.path.join(out, "generated-sources", "r")
fresh = os.path.join(out, "aapt-r")
apk = os.path.join(out, "resources.ap_")
config = os.path.join(out, "test-classes", "com", "android", "tools")
manifest = os.path.abspath("src/main/AndroidManifest.xml")

for path in glob.glob(os.path.join(out, "*aars", "*.aar")):
    if not os.path.exists(path[:-4]):
        with zipfile.ZipFile(path) as aar:
            aar.extractall(path[:-4])

res, packages = [], []
for aar in sorted(glob.glob(os.path.join(out, "aars", "*", ""))):
    with zipfile.ZipFile(os.path.join(aar, "classes.jar")) as jar:
        names = [n for n in jar.namelist() if not n.startswith("META-INF/")]
        if names and not os.path.exists(os.path.join(classes, names[-1])):
            jar.extractall(classes, names)
    if os.path.isdir(os.path.join(aar, "res")):
        res += ["-S", os.path.join(aar, "res")]
    with open(os.path.join(aar, "AndroidManifest.xml"), encoding="utf-8") as f:
        packages += re.findall(r'package="([^"]+)"', f.read())[:1]

shutil.rmtree(fresh, ignore_errors=True)
os.makedirs(fresh)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest, "-S", "src/main/res", *res,
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", fresh, "-F", apk, "--extra-packages", ":".join(packages)], check=True)

# Only changed R files are replaced, so an unchanged build does not recompile the module.
for src in glob.glob(os.path.join(fresh, "**", "R.java"), recursive=True):
    dst = os.path.join(gen, os.path.relpath(src, fresh))
    if not (os.path.exists(dst) and filecmp.cmp(src, dst, shallow=False)):
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        shutil.copyfile(src, dst)

os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=dev.velnero.nesch.app\n"
            % (manifest, os.path.abspath(apk)))

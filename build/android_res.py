#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks each AAR that maven-dependency-plugin copied to target/aars/<scope>/: its classes.jar and
   libs/*.jar into target/classes (test scope: target/test-classes), its res/ into target/aar-res/,
   with the rewrites Debian's aapt (v1) needs to read aapt2-era XML.
2. Links src/main/res and the AARs' res with aapt into target/resources.ap_, against the framework
   table in target/framework.
3. Writes an R class for each library package, with the final ids, to target/generated-sources/r.
   The app's own R is src/main/java/com/dalberix/mobile/R.java; res/values/public.xml pins its ids.
4. Writes com/android/tools/test_config.properties, which Robolectric reads.
"""
import glob, os, re, shutil, subprocess, zipfile

T = "target"
PACKAGE = "com.dalberix.mobile"
# first match wins in aapt: dependents before their dependencies
ORDER = ["material", "appcompat", "appcompat-resources", "appauth", "browser", "constraintlayout"]


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(z.open(name)) as jar:
                    for entry in jar.namelist():
                        if entry.endswith("/") or entry.endswith("module-info.class") or entry.startswith("META-INF/versions"):
                            continue
                        path = os.path.join(dest, entry)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        with open(path, "wb") as f:
                            f.write(jar.read(entry))


def rewrite(folder, text, macros):
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    if folder.startswith("values"):
        text = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
        text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
        text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r"<attr \1", text)
        text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
        text = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    else:
        text = text.replace('"@id/', '"@+id/')
    return text


def unpack_res(aar, dest):
    """Returns (package, R.txt text) of the AAR, its res written to dest/res."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        macros = {}
        for n in res:
            if n.startswith("res/values") and n.endswith(".xml"):
                for m in re.finditer(r'<macro\s+name="([^"]+)">(.*?)</macro>', z.read(n).decode()):
                    macros[m.group(1)] = m.group(2).strip()
        for n in res:
            path = os.path.join(dest, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(n)
            if n.endswith(".xml"):
                data = rewrite(n.split("/")[1], data.decode(), macros).encode()
            with open(path, "wb") as f:
                f.write(data)
    return package, rtxt


def symbols(rtxt):
    """(type, name) -> the R.txt line, e.g. ('attr', 'x') -> 'int attr x 0x7f010000'."""
    out = {}
    for line in rtxt.splitlines():
        parts = line.split(" ", 3)
        if len(parts) >= 4:
            out[(parts[1], parts[2])] = line
    return out


def write_r(package, lib_rtxt, final, dest):
    by_type = {}
    for key in symbols(lib_rtxt):
        line = final.get(key)
        if line is not None:  # a few symbols of older libraries are absent from the final table
            by_type.setdefault(key[0], []).append(line.split(" ", 3))
    if not by_type:
        return
    body = [f"package {package};", "", "public final class R {"]
    for rtype, entries in sorted(by_type.items()):
        body.append(f"  public static final class {rtype} {{")
        for jtype, _, name, value in entries:
            if jtype == "int[]":
                value = "{" + value.strip("{} ") + "}"
            body.append(f"    public static final {jtype} {name} = {value};")
        body.append("  }")
    body.append("}")
    path = os.path.join(dest, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(body) + "\n")


def main():
    for folder in ("aar-res", "aapt", "generated-sources/r"):
        shutil.rmtree(os.path.join(T, folder), ignore_errors=True)
        os.makedirs(os.path.join(T, folder))
    libraries = []
    for scope, classes in (("compile", "classes"), ("test", "test-classes")):
        for aar in sorted(glob.glob(os.path.join(T, "aars", scope, "*.aar"))):
            name = os.path.basename(aar)[:-4]
            unpack_classes(aar, os.path.join(T, classes))
            if scope == "compile":
                dest = os.path.join(T, "aar-res", name)
                package, rtxt = unpack_res(aar, dest)
                libraries.append((name, package, rtxt, os.path.join(dest, "res")))
    rank = lambda lib: ORDER.index(lib[0]) if lib[0] in ORDER else len(ORDER)
    libraries.sort(key=rank)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
           "-M", "src/main/AndroidManifest.xml", "-I", os.path.join(T, "framework"),
           "-S", "src/main/res"]
    for lib in libraries:
        if os.path.isdir(lib[3]):
            cmd += ["-S", lib[3]]
    cmd += ["-F", os.path.join(T, "resources.ap_"), "-J", os.path.join(T, "aapt"),
            "--output-text-symbols", os.path.join(T, "aapt")]
    subprocess.run(cmd, check=True)
    with open(os.path.join(T, "aapt", "R.txt")) as f:
        final = symbols(f.read())
    done = {PACKAGE}
    for _, package, rtxt, _ in libraries:
        if package not in done:
            done.add(package)
            write_r(package, rtxt, final, os.path.join(T, "generated-sources", "r"))
    config = os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    root = os.path.abspath(".")
    with open(config, "w") as f:
        f.write(f"android_merged_manifest={root}/src/main/AndroidManifest.xml\n"
                f"android_resource_apk={root}/{T}/resources.ap_\n"
                f"android_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    main()

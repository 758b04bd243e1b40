#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources).

1. Unpacks the classes of every AAR that maven-dependency-plugin copied to target/aar/{main,test}
   into target/classes or target/test-classes.
2. Copies each AAR's res/ to target/aar-res/, rewritten so that Debian's aapt (aapt1) accepts it.
3. Links src/main/res, src/main/assets and the libraries' res with aapt into target/resources.ap_,
   generates R (package com.valronia.gen) and one R class per library package that extends it, and
   compiles them into target/classes. com/valronia/R.java stays the app's own: its ids are pinned by
   res/values/public.xml.
4. Writes the manifest Robolectric reads (the app's, plus the <application> children of test AARs)
   and com/android/tools/test_config.properties.
Nothing is redone while the inputs are unchanged.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

TARGET = os.path.abspath(sys.argv[1])
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MAIN = os.path.join(ROOT, 'src', 'main')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
GEN_PACKAGE = 'com.valronia.gen'


def inputs_digest():
    h = hashlib.sha256()
    paths = [os.path.abspath(__file__), os.path.join(MAIN, 'AndroidManifest.xml')]
    for d in ('res', 'assets'):
        for base, _, files in os.walk(os.path.join(MAIN, d)):
            paths += [os.path.join(base, f) for f in files]
    for scope in ('main', 'test'):
        d = os.path.join(TARGET, 'aar', scope)
        if os.path.isdir(d):
            paths += [os.path.join(d, f) for f in os.listdir(d)]
    for p in sorted(paths):
        if os.path.exists(p):
            st = os.stat(p)
            h.update(f'{p}:{st.st_size}:{st.st_mtime_ns}\n'.encode())
    return h.hexdigest()


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with z.open(name) as jar, zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if not entry.endswith('/') and (not entry.startswith('META-INF/') or entry.endswith('.kotlin_module')):
                            j.extract(entry, dest)


# aapt1 rejects current library resources as shipped; these rewrites make them pass.
def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text


def rewrite_any(text):
    text = text.replace('="@id/', '="@+id/')
    return re.sub(r'\s+android:lStar="[^"]*"', '', text)


def copy_res(aar, dest):
    """Copies res/ of an AAR (rewritten), returns (package, has_r) or None without resources."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read('AndroidManifest.xml').decode() if 'AndroidManifest.xml' in names else ''
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        has_r = 'R.txt' in names and z.read('R.txt').strip() != b''
        macros = {}
        res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
        res = [n for n in res if not re.search(r'-v3[1-9]\b|-v3[1-9]-', n.split('/')[1])]
        texts = {}
        for n in res:
            data = z.read(n)
            if n.endswith('.xml'):
                text = data.decode('utf-8')
                for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[name] = value.strip()
                texts[n] = text
            else:
                out = os.path.join(dest, n)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                open(out, 'wb').write(data)
        for n, text in texts.items():
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
            for name, value in macros.items():
                text = text.replace(f'@macro/{name}"', f'{value}"').replace(f'@macro/{name}<', f'{value}<')
            if n.split('/')[1].startswith('values'):
                text = rewrite_values(text)
            text = rewrite_any(text)
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            open(out, 'w', encoding='utf-8').write(text)
        return package, has_r, manifest, bool(res)


def application_children(manifest):
    m = re.search(r'<application[^>]*?(?<!/)>(.*)</application>', manifest, re.S)
    return m.group(1) if m else ''


def library_r(package, gen_r):
    classes = re.findall(r'public static (?:final )?class (\w+)', gen_r)
    body = ''.join(f'    public static class {c} extends {GEN_PACKAGE}.R.{c} {{}}\n' for c in classes)
    return f'package {package};\n\npublic final class R {{\n{body}}}\n'


def main():
    stamp = os.path.join(TARGET, 'android', 'stamp')
    digest = inputs_digest()
    if os.path.exists(stamp) and open(stamp).read() == digest:
        return
    out = os.path.join(TARGET, 'android')
    shutil.rmtree(out, ignore_errors=True)
    shutil.rmtree(os.path.join(TARGET, 'aar-res'), ignore_errors=True)
    os.makedirs(out)
    res_dirs, packages, test_children = [], set(), []
    for scope, classes in (('main', 'classes'), ('test', 'test-classes')):
        d = os.path.join(TARGET, 'aar', scope)
        for f in sorted(os.listdir(d)) if os.path.isdir(d) else []:
            aar = os.path.join(d, f)
            unpack_classes(aar, os.path.join(TARGET, classes))
            dest = os.path.join(TARGET, 'aar-res', f[:-4])
            package, has_r, manifest, has_res = copy_res(aar, dest)
            if has_res:
                res_dirs.append(os.path.join(dest, 'res'))
            if has_r:
                packages.add(package)
            if scope == 'test':
                test_children.append(application_children(manifest))

    app_manifest = open(os.path.join(MAIN, 'AndroidManifest.xml')).read()
    merged = app_manifest.replace('</application>', ''.join(test_children) + '</application>', 1)
    merged_path = os.path.join(out, 'AndroidManifest.xml')
    open(merged_path, 'w').write(merged)

    gen = os.path.join(out, 'gen')
    apk = os.path.join(TARGET, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', os.path.join(MAIN, 'AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.join(MAIN, 'res')]
    for r in res_dirs:
        cmd += ['-S', r]
    if os.path.isdir(os.path.join(MAIN, 'assets')):
        cmd += ['-A', os.path.join(MAIN, 'assets')]
    os.makedirs(gen)
    cmd += ['-J', gen, '-F', apk, '--custom-package', GEN_PACKAGE]
    if subprocess.run(cmd).returncode:
        sys.exit('aapt failed')

    gen_r_path = os.path.join(gen, *GEN_PACKAGE.split('.'), 'R.java')
    gen_r = open(gen_r_path).read().replace('public static final class', 'public static class')
    open(gen_r_path, 'w').write(gen_r)
    sources = [gen_r_path]
    for package in sorted(packages):
        path = os.path.join(gen, *package.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, 'w').write(library_r(package, gen_r))
        sources.append(path)
    subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', os.path.join(TARGET, 'classes')]
                   + sources, check=True)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={merged_path}\n'
                f'android_resource_apk={apk}\n'
                f'android_custom_package=com.valronia\n')
    open(stamp, 'w').write(digest)


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""The Android part of the Maven build, run at generate-sources (see pom.xml).

Maven puts no AAR on a class path and has no resource compiler, so this script:
1. unzips each AAR's classes.jar into target/classes (test-only AARs into target/test-classes);
2. pins every resource that src/main/java/com/zentanor/app/R.java names and res/ defines to R.java's id
   (a generated values/public.xml), compiles src/main/res and the AARs' res with Debian's aapt into
   target/resources.ap_, and fails when an id that aapt gives differs from R.java's;
3. compiles the libraries' R classes that aapt generates into target/classes (the app's own R is R.java);
4. writes the test config that Robolectric reads (manifest, resource apk, package).
Usage: python3 scripts/android_resources.py   (from the project root; Maven runs it)
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
R_JAVA = os.path.join(ROOT, 'src/main/java/com/zentanor/app/R.java')
RES = os.path.join(ROOT, 'src/main/res')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
PACKAGE = 'com.zentanor.app'


def aars(sub):
    d = os.path.join(T, 'aars', sub)
    return sorted(f for f in os.listdir(d) if f.endswith('.aar')) if os.path.isdir(d) else []


def unzip_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        if 'classes.jar' not in z.namelist():
            return
        jar = os.path.join(T, 'tmp-classes.jar')
        with open(jar, 'wb') as f:
            f.write(z.read('classes.jar'))
    with zipfile.ZipFile(jar) as j:
        for n in j.namelist():
            if not n.endswith('/') and n != 'META-INF/MANIFEST.MF':
                j.extract(n, dest)
    os.remove(jar)


def unpack_res(aar, dest):
    """Unpacks the AAR's manifest and res/ with the two edits aapt v1 needs; returns its package."""
    with zipfile.ZipFile(aar) as z:
        manifest = z.read('AndroidManifest.xml').decode()
        for n in z.namelist():
            if n.startswith('res/') and not n.endswith('/'):
                data = z.read(n)
                if n.endswith('.xml'):
                    text = data.decode()
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = '\n'.join(l for l in text.split('\n') if 'name="android:lStar"' not in l)
                    data = text.encode()
                path = os.path.join(dest, n)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, 'wb') as f:
                    f.write(data)
    return re.search(r'package="([^"]+)"', manifest).group(1), os.path.isdir(os.path.join(dest, 'res'))


def r_java_ids():
    ids, kind = {}, None
    for line in open(R_JAVA):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'int (\w+) = (0x[0-9a-fA-F]+)', line)
        if m and kind:
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def defined_resources():
    """(type, name) of every resource that src/main/res defines, names as R spells them."""
    found = set()
    for folder in os.listdir(RES):
        kind = folder.split('-')[0]
        for f in os.listdir(os.path.join(RES, folder)):
            if kind != 'values':
                found.add((kind, f.split('.')[0]))
                continue
            text = open(os.path.join(RES, folder, f)).read()
            for tag, name in re.findall(r'<(string|plurals|color|style|dimen|string-array|array|integer|bool)\s+name="([^"]+)"', text):
                found.add(({'string-array': 'array'}.get(tag, tag), name.replace('.', '_')))
            for kind2, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                found.add((kind2, name))
    return found


def public_xml(ids, defined):
    style_names = {}
    for folder in os.listdir(RES):
        if folder.startswith('values'):
            for f in os.listdir(os.path.join(RES, folder)):
                for name in re.findall(r'<style\s+name="([^"]+)"', open(os.path.join(RES, folder, f)).read()):
                    style_names[name.replace('.', '_')] = name
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Generated from R.java by scripts/android_resources.py -->', '<resources>']
    for (kind, name), value in sorted(ids.items(), key=lambda e: e[1]):
        if (kind, name) in defined:
            real = style_names.get(name, name) if kind == 'style' else name
            lines.append(f'    <public type="{kind}" name="{real}" id="0x{value:08x}"/>')
    return '\n'.join(lines + ['</resources>', ''])


def stamp():
    h = hashlib.sha256()
    for base in (RES, os.path.join(T, 'aars')):
        for d, _, files in sorted(os.walk(base)):
            for f in sorted(files):
                p = os.path.join(d, f)
                h.update(f'{p}:{os.path.getsize(p)}:{os.path.getmtime(p)}'.encode())
    for p in (MANIFEST, R_JAVA, os.path.abspath(__file__)):
        h.update(open(p, 'rb').read())
    return h.hexdigest()


def main():
    if not shutil.which('aapt') or not os.path.exists(FRAMEWORK):
        sys.exit('aapt and framework-res.apk are needed: apt-get install -y aapt android-framework-res')
    stamp_file = os.path.join(T, 'android-resources.stamp')
    current = stamp()
    if os.path.exists(stamp_file) and open(stamp_file).read() == current \
            and os.path.exists(os.path.join(T, 'classes', 'androidx')):
        print('android resources: up to date')
        return
    main_aars, all_aars = aars('main'), aars('all')
    work = os.path.join(T, 'aar-res')
    shutil.rmtree(work, ignore_errors=True)
    res_dirs, packages = [], []
    for a in main_aars:
        path = os.path.join(T, 'aars', 'main', a)
        unzip_classes(path, os.path.join(T, 'classes'))
        pkg, has_res = unpack_res(path, os.path.join(work, a))
        packages.append(pkg)
        if has_res:
            res_dirs.append(os.path.join(work, a, 'res'))
    for a in all_aars:
        if a not in main_aars:
            unzip_classes(os.path.join(T, 'aars', 'all', a), os.path.join(T, 'test-classes'))

    ids = r_java_ids()
    public = os.path.join(RES, 'values', 'public.xml')
    if os.path.exists(public):
        os.remove(public)
    gen_res = os.path.join(T, 'generated-res')
    shutil.rmtree(gen_res, ignore_errors=True)
    os.makedirs(os.path.join(gen_res, 'values'))
    with open(os.path.join(gen_res, 'values', 'public.xml'), 'w') as f:
        f.write(public_xml(ids, defined_resources()))

    gen = os.path.join(T, 'generated-r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
           '-S', gen_res, '-S', RES]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['--extra-packages', ':'.join(sorted(set(packages))), '-m', '-J', gen,
            '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(cmd, check=True)

    app_r = os.path.join(gen, *PACKAGE.split('.'), 'R.java')
    given = {}
    kind = None
    for line in open(app_r):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'int (\w+)=(0x[0-9a-fA-F]+);', line)
        if m and kind:
            given[(kind, m.group(1))] = int(m.group(2), 16)
    wrong = [f'{k}.{n}: R.java 0x{v:08x}, aapt 0x{given[(k, n)]:08x}'
             for (k, n), v in ids.items() if (k, n) in given and given[(k, n)] != v]
    if wrong:
        sys.exit('resource ids differ from R.java:\n' + '\n'.join(wrong))
    os.remove(app_r)

    sources = [os.path.join(d, f) for d, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    with open(os.path.join(T, 'library-r-sources.txt'), 'w') as f:
        f.write('\n'.join(sources))
    subprocess.run(['javac', '-J-Xmx3g', '-nowarn', '-d', os.path.join(T, 'classes'),
                    '@' + os.path.join(T, 'library-r-sources.txt')], check=True)

    test_manifest = os.path.join(T, 'test-manifest', 'AndroidManifest.xml')
    os.makedirs(os.path.dirname(test_manifest), exist_ok=True)
    text = open(MANIFEST).read().replace(
        '</application>',
        '    <!-- compose ui-test\'s host activity -->\n'
        '        <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n'
        '    </application>')
    with open(test_manifest, 'w') as f:
        f.write(text)
    config = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={test_manifest}\n'
                f'android_resource_apk={os.path.join(T, "resources.ap_")}\n'
                f'android_custom_package={PACKAGE}\n')
    with open(stamp_file, 'w') as f:
        f.write(current)
    print(f'android resources: {len(main_aars)} AARs, {len(sources)} library R classes')


if __name__ == '__main__':
    main()

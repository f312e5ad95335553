#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run in generate-sources (see pom.xml).

1. Puts the classes of every AAR (classes.jar, libs/*.jar) into target/classes, and of the AARs
   that only the tests bring into target/test-classes.
2. Copies each AAR's resources into target/aar-res, rewriting what Debian's aapt (v1) can't read.
3. Runs aapt over the app's manifest, res and assets with the AARs' resources: R.java for the app
   and target/resources.ap_, which Robolectric loads.
4. Writes each library's R class from its R.txt, with the ids that aapt gave.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
GEN = os.path.join(T, 'generated-sources', 'r')
LANG = re.compile(r'^[a-z]+-([a-z]{2,3}(-r[A-Z]{2})?|b\+.*)(-.*)?$')
NEWER = re.compile(r'-v(\d+)$')


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                tmp = os.path.join(T, 'aar', 'tmp.jar')
                with open(tmp, 'wb') as f:
                    f.write(z.read(n))
                with zipfile.ZipFile(tmp) as j:
                    for m in j.namelist():
                        if m.endswith('.class') and not m.startswith('META-INF/'):
                            j.extract(m, dest)


def fix_values(text):
    text = re.sub(r'<macro\b[^>]*>.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    if 'name="android:lStar"' in text:
        text = text.replace('name="android:lStar"', 'name="android_lStar"')
        text = text.replace('</resources>', '<attr name="android_lStar" format="float"/>\n</resources>')
    return text


def fix_xml(text):
    text = text.replace('android:lStar=', 'app:android_lStar=')
    if 'app:android_lStar' in text and 'xmlns:app=' not in text:
        text = re.sub(r'(<\w+)', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
    return text


def copy_res(aar, dest):
    """Copies res/ of an AAR with the rewrites aapt v1 needs; returns False when it has none."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not names:
            return False
        macros = {}
        for n in names:
            if n.split('/')[1].startswith('values') and n.endswith('.xml'):
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode('utf-8')))
        for n in names:
            folder = n.split('/')[1]
            if LANG.match(folder):
                continue
            m = NEWER.search(folder)
            if m and int(m.group(1)) >= 30:
                continue
            data = z.read(n)
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if n.endswith('.xml'):
                text = data.decode('utf-8')
                text = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], text)
                text = fix_values(text) if folder.startswith('values') else fix_xml(text)
                data = text.encode('utf-8')
            with open(out, 'wb') as f:
                f.write(data)
    # @id/x named before any @+id/x: declare every id that the XML files name.
    ids = set()
    for dirpath, _, files in os.walk(os.path.join(dest, 'res')):
        for fn in files:
            if fn.endswith('.xml'):
                with open(os.path.join(dirpath, fn), encoding='utf-8') as f:
                    ids.update(re.findall(r'"@\+?id/([A-Za-z0-9_]+)"', f.read()))
    if ids:
        os.makedirs(os.path.join(dest, 'res', 'values'), exist_ok=True)
        with open(os.path.join(dest, 'res', 'values', 'aapt-ids.xml'), 'w') as f:
            f.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')
    return True


def aar_package(aar):
    with zipfile.ZipFile(aar) as z:
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
        rtxt = z.read('R.txt').decode('utf-8') if 'R.txt' in z.namelist() else ''
    return re.search(r'package="([^"]+)"', manifest).group(1), rtxt


def read_symbols(path):
    ids = {}
    with open(path) as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                ids[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return ids


def write_library_r(package, rtxt, ids):
    types = {}
    for line in rtxt.splitlines():
        parts = line.split(None, 3)
        if len(parts) < 3:
            continue
        kind, rtype, name = parts[0], parts[1], parts[2]
        if (rtype, name) in ids:
            value = ids[(rtype, name)][1]
        elif kind == 'int[]':
            value = '{ }'
        else:
            value = '0'
        decl = 'int[]' if kind == 'int[]' else 'int'
        if kind == 'int[]':
            value = 'new int[] ' + value
        types.setdefault(rtype, []).append('    public static %s %s = %s;\n' % (decl, name, value))
    out = os.path.join(GEN, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for rtype, fields in sorted(types.items()):
            f.write('  public static final class %s {\n' % rtype)
            f.writelines(fields)
            f.write('  }\n')
        f.write('}\n')


def main():
    main_aars = sorted(os.listdir(os.path.join(T, 'aar', 'main')))
    all_aars = sorted(os.listdir(os.path.join(T, 'aar', 'all')))
    stamp = os.path.join(T, 'aar', 'stamp')
    sources = [os.path.join(ROOT, 'src', 'main', p) for p in ('AndroidManifest.xml', 'res', 'assets')]

    def newest(paths):
        t = 0
        for p in paths:
            if os.path.isfile(p):
                t = max(t, os.path.getmtime(p))
            for dirpath, dirs, files in os.walk(p):
                for fn in files + dirs:
                    t = max(t, os.path.getmtime(os.path.join(dirpath, fn)))
        return t

    if os.path.exists(stamp) and os.path.exists(os.path.join(T, 'resources.ap_')) \
            and os.path.getmtime(stamp) > newest(sources + [__file__]) \
            and os.path.exists(os.path.join(T, 'classes', 'androidx')):
        return
    for a in all_aars:
        dest = os.path.join(T, 'classes') if a in main_aars else os.path.join(T, 'test-classes')
        unpack_classes(os.path.join(T, 'aar', 'all', a), dest)
    shutil.rmtree(os.path.join(T, 'aar-res'), ignore_errors=True)
    res_dirs, libraries = [], []
    for a in main_aars:
        path = os.path.join(T, 'aar', 'main', a)
        dest = os.path.join(T, 'aar-res', a[:-4])
        if copy_res(path, dest):
            res_dirs.append(os.path.join(dest, 'res'))
        libraries.append(aar_package(path))
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    symbols = os.path.join(T, 'r-txt')
    os.makedirs(symbols, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '-J', GEN, '--output-text-symbols', symbols,
            '-F', os.path.join(T, 'resources.ap_')]
    r = subprocess.run(cmd)
    if r.returncode != 0:
        sys.exit(r.returncode)
    ids = read_symbols(os.path.join(symbols, 'R.txt'))
    for package, rtxt in libraries:
        if rtxt and package != 'talmelia.pro.library':
            write_library_r(package, rtxt, ids)
    open(stamp, 'w').close()


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

1. Copies src/main/java and stubs/ into target/src and target/stubs, less the files that pom.xml's
   excluded.sources names (stubs/ ones with that prefix).
2. Unpacks each AAR's classes.jar and libs/*.jar into the class output (Maven puts no AAR on a class path).
3. Makes each library's res readable by Debian's aapt, then runs aapt for R (app and library packages)
   and the resource table that Robolectric loads (target/resources.ap_).
4. Writes com/android/tools/test_config.properties for Robolectric.
Arguments: <basedir> <compile aar list file> <test aar list file> <excluded sources>
"""
import filecmp, os, re, shutil, subprocess, sys, zipfile

base, compile_list, test_list, excluded = sys.argv[1:5]
T = os.path.join(base, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def read_list(path):
    text = open(path).read().strip() if os.path.exists(path) else ''
    return [p for p in re.split(r'[:\n]', text) if p.endswith('.aar')]


def copy_sources(src, dst, prefix=''):
    skip = {e.strip()[len(prefix):] for e in excluded.split() if e.strip().startswith(prefix)}
    wanted = set()
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if rel in skip:
                continue
            wanted.add(rel)
            out = os.path.join(dst, rel)
            if not os.path.exists(out) or not filecmp.cmp(os.path.join(root, f), out, shallow=False):
                os.makedirs(os.path.dirname(out), exist_ok=True)
                shutil.copy2(os.path.join(root, f), out)
    for root, _, files in os.walk(dst):
        for f in files:
            if os.path.relpath(os.path.join(root, f), dst) not in wanted:
                os.remove(os.path.join(root, f))


def unpack_classes(aar, out_dir, stamp_dir):
    stamp = os.path.join(stamp_dir, os.path.basename(aar) + '.done')
    if os.path.exists(stamp):
        return
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                import io
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.namelist():
                        if entry.endswith('.class') or (not entry.endswith('/') and not entry.startswith('META-INF/')):
                            jar.extract(entry, out_dir)
    open(stamp, 'w').close()


def fix_values(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(m):
        body = re.sub(r'<attr name="android:lStar"[^>]*/>', '', m.group(0))
        return re.sub(r'<attr[^>]*name="android:[^"]+"[^>]*>',
                      lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), body)
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    return text, macros


def add_lstar(gen):
    """Debian's framework-res has no android:lStar (API 31), so fix_values drops it from
    ColorStateListItem; androidx.core reads ColorStateListItem_android_lStar, and Robolectric's
    framework has the attribute: put its id back into each R's array, in id order."""
    for root, _, files in os.walk(gen):
        for f in files:
            path = os.path.join(root, f)
            text = open(path).read()
            m = re.search(r'(public static final int\[\] ColorStateListItem = \{)([^}]*)(\};)', text)
            if f != 'R.java' or not m or 'ColorStateListItem_android_lStar' in text:
                continue
            ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
            pos = sum(1 for i in ids if i < LSTAR)
            ids.insert(pos, LSTAR)
            text = text[:m.start(2)] + ' ' + ', '.join('0x%08x' % i for i in ids) + ' ' + text[m.end(2):]
            text = re.sub(r'(public static final int ColorStateListItem_\w+ = )(\d+);',
                          lambda a: a.group(1) + str(int(a.group(2)) + (int(a.group(2)) >= pos)) + ';', text)
            text = text.replace(m.group(1), 'public static final int ColorStateListItem_android_lStar = %d;\n        ' % pos + m.group(1), 1)
            open(path, 'w').write(text)


LSTAR = 0x01010647


def prepare_res(aar, out_root):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(out_root, name)
    package = None
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if 'AndroidManifest.xml' in names:
            m = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode('utf-8', 'replace'))
            package = m.group(1) if m else None
        res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
        if not res or not package:
            return None, None
        if os.path.exists(out):
            return os.path.join(out, 'res'), package
        macros = {}
        for n in res:
            folder = n.split('/')[1]
            v = re.search(r'-v(\d+)', folder)
            if v and int(v.group(1)) >= 30:
                continue
            data = z.read(n)
            if n.endswith('.xml'):
                text = data.decode('utf-8')
                if folder.startswith('values'):
                    text, found = fix_values(text)
                    macros.update(found)
                if folder.startswith('layout'):
                    text = text.replace('"@id/', '"@+id/')
                data = text
            path = os.path.join(out, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            if isinstance(data, str):
                open(path, 'w', encoding='utf-8').write(data)
            else:
                open(path, 'wb').write(data)
    if macros:
        for root, _, files in os.walk(os.path.join(out, 'res')):
            for f in files:
                if f.endswith('.xml'):
                    p = os.path.join(root, f)
                    text = open(p, encoding='utf-8').read()
                    new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
                    if new != text:
                        open(p, 'w', encoding='utf-8').write(new)
    return os.path.join(out, 'res'), package


def main():
    copy_sources(os.path.join(base, 'src/main/java'), os.path.join(T, 'src'))
    copy_sources(os.path.join(base, 'stubs'), os.path.join(T, 'stubs'), 'stubs/')
    compile_aars, test_aars = read_list(compile_list), read_list(test_list)
    stamps = os.path.join(T, 'aar-stamps')
    os.makedirs(stamps, exist_ok=True)
    for aar in compile_aars:
        unpack_classes(aar, os.path.join(T, 'classes'), stamps)
    for aar in test_aars:
        if aar not in compile_aars:
            unpack_classes(aar, os.path.join(T, 'test-classes'), stamps)
    res_dirs, packages = [], []
    for aar in compile_aars:
        res, package = prepare_res(aar, os.path.join(T, 'aar-res'))
        if res:
            res_dirs.append(res)
            if package not in packages:
                packages.append(package)
    gen = os.path.join(T, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'), '-S', os.path.join(base, 'src/main/res')]
    for r in res_dirs:
        cmd += ['-S', r]
    assets = os.path.join(base, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['--extra-packages', ':'.join(packages), '-I', FRAMEWORK, '-J', gen,
            '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    add_lstar(gen)
    cfg = os.path.join(T, 'test-classes/com/android/tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(base, 'src/main/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(T, 'resources.ap_'))
        if os.path.isdir(assets):
            f.write('android_merged_assets=%s\n' % assets)
        f.write('android_custom_package=org.cydarel.paiesque\n')


main()

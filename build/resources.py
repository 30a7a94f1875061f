#!/usr/bin/env python3
"""Android resource step of the Maven build (aapt1; see README).

Unpacks every AAR that Maven resolved (target/aars-*.txt): its classes.jar and libs/*.jar go onto
the class path (target/classes, or target/test-classes for test-only AARs), its res/ is rewritten
where aapt1 can't read aapt2-only forms. Merges the libraries' application components (Firebase's
discovery entries among them) into the app's manifest, runs aapt over the app's res and then the
libraries', and writes R for the app and for every library package, plus Robolectric's
test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

target, framework = os.path.abspath(sys.argv[1]), sys.argv[2]
root = os.path.dirname(target)
APP = 'com.zalmelix.hitec_for_parents'
A = '{http://schemas.android.com/apk/res/android}'
T = '{http://schemas.android.com/tools}'


def read_list(name):
    text = open(os.path.join(target, name)).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unpack_jars(aar, z, dest):
    for entry in z.namelist():
        if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
            with zipfile.ZipFile(z.open(entry)) as jar:
                for member in jar.namelist():
                    if member.endswith('.class') and not member.startswith('META-INF/'):
                        jar.extract(member, dest)


def fix_res(src, dest):
    for folder in os.listdir(src):
        m = re.search(r'-v(\d+)(-|$)', folder)
        if m and int(m.group(1)) > 29:
            continue
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            os.makedirs(os.path.join(dest, folder), exist_ok=True)
            if not name.endswith('.xml'):
                shutil.copy(path, os.path.join(dest, folder, name))
                continue
            text = open(path, encoding='utf-8').read()
            if folder.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
                text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
                text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(os.path.join(dest, folder, name), 'w', encoding='utf-8').write(text)


def merge_manifest(libs):
    ET.register_namespace('android', A[1:-1])
    tree = ET.parse(os.path.join(root, 'src/main/AndroidManifest.xml'))
    app = tree.getroot().find('application')
    known = {c.get(A + 'name'): c for c in app}
    for manifest in libs:
        text = open(manifest, encoding='utf-8').read().replace('${applicationId}', APP)
        lib_app = ET.fromstring(text).find('application')
        for comp in (lib_app if lib_app is not None else []):
            if comp.tag not in ('service', 'provider', 'receiver', 'activity') or comp.get(T + 'node') == 'remove':
                continue
            for el in comp.iter():
                for key in [k for k in el.attrib if k.startswith(T)]:
                    del el.attrib[key]
            name = comp.get(A + 'name')
            if name in known:
                have = {m.get(A + 'name') for m in known[name].findall('meta-data')}
                known[name].extend(m for m in comp.findall('meta-data') if m.get(A + 'name') not in have)
            else:
                app.append(comp)
                known[name] = comp
    os.makedirs(os.path.join(target, 'merged'), exist_ok=True)
    out = os.path.join(target, 'merged', 'AndroidManifest.xml')
    tree.write(out, encoding='utf-8', xml_declaration=True)
    return out


def main():
    main_aars = read_list('aars-main.txt')
    all_aars = read_list('aars-all.txt')
    res_dirs, manifests, packages = [], [], set()
    for aar in all_aars:
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(target, 'aars', name)
        with zipfile.ZipFile(aar) as z:
            if not os.path.exists(dest):
                unpack_jars(aar, z, os.path.join(target, 'classes' if aar in main_aars else 'test-classes'))
                z.extractall(os.path.join(dest, 'raw'), [n for n in z.namelist() if n.startswith('res/') or n == 'AndroidManifest.xml'])
                if os.path.isdir(os.path.join(dest, 'raw', 'res')):
                    fix_res(os.path.join(dest, 'raw', 'res'), os.path.join(dest, 'res'))
        if aar not in main_aars:
            continue
        manifest = os.path.join(dest, 'raw', 'AndroidManifest.xml')
        if os.path.exists(manifest):
            manifests.append(manifest)
            packages.add(ET.parse(manifest).getroot().get('package'))
        if os.path.isdir(os.path.join(dest, 'res')):
            res_dirs.append(os.path.join(dest, 'res'))
    merged = merge_manifest(manifests)
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', merged,
           '-I', framework, '-J', gen, '-F', apk, '-S', os.path.join(root, 'src/main/res')]
    for res in res_dirs:
        cmd += ['-S', res]
    subprocess.run(cmd, check=True)
    r_path = os.path.join(gen, *APP.split('.'), 'R.java')
    r_text = open(r_path).read().replace('public static final class', 'public static class')
    open(r_path, 'w').write(r_text)
    nested = re.findall(r'public static class (\w+) ', r_text)
    for package in sorted(packages - {APP, None}):
        folder = os.path.join(gen, *package.split('.'))
        os.makedirs(folder, exist_ok=True)
        body = ''.join('    public static final class %s extends %s.R.%s {}\n' % (n, APP, n) for n in nested)
        open(os.path.join(folder, 'R.java'), 'w').write('package %s;\n\npublic final class R {\n%s}\n' % (package, body))
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, 'test_config.properties'), 'w').write(
        'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (merged, apk, APP))


main()

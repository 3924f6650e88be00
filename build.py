#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for; pom.xml runs this at generate-sources.

It fetches the Android libraries that deps.txt lists (a nested Maven run over a generated POM,
each library without its transitive dependencies, since their POMs do not resolve together),
unpacks their classes into target/classes, links the app's and the libraries' resources with
Debian's aapt2, compiles the R classes and tells Robolectric where the manifest and the linked
resources are. Argument: Maven's local repository.
"""
import os, re, subprocess, sys, zipfile

repo, T = sys.argv[1], os.path.abspath('target')
PKG = 'com.spartan.com.telo.vpn.online.proxy.master.proxy.master'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_ALL = repo + '/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar'


def run(*cmd):
    subprocess.run(cmd, check=True)


def fetch(name, lines):
    """Copies the listed artifacts into target/<name> and returns their paths."""
    out = T + '/' + name
    if not os.path.isdir(out):
        dep = ('<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type>'
               '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
        os.makedirs(T + '/' + name + '.pom', exist_ok=True)
        with open(T + '/' + name + '.pom/pom.xml', 'w') as f:
            f.write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>%s</artifactId>'
                    '<version>1</version><dependencies>%s</dependencies></project>'
                    % (name, ''.join(dep % tuple(l.split(':')) for l in lines)))
        run('mvn', '-q', '-B', '-f', T + '/' + name + '.pom/pom.xml', '-Dmaven.repo.local=' + repo,
            'dependency:copy-dependencies', '-Dmdep.prependGroupId=true', '-DoutputDirectory=' + out + '.tmp')
        os.rename(out + '.tmp', out)
    return [out + '/' + f for f in sorted(os.listdir(out))]


def unpack(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if not n.endswith('/') and not re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$', n):
                z.extract(n, dest)


def unpack_all(files, dest):
    """Unpacks jars and the classes of AARs into dest; returns the unpacked AAR folders."""
    aars = []
    for f in files:
        if f.endswith('.jar'):
            unpack(f, dest)
            continue
        d = T + '/aar/' + os.path.basename(f)[:-4]
        with zipfile.ZipFile(f) as z:
            z.extractall(d)
            for n in z.namelist():
                if n == 'classes.jar' or re.match(r'libs/.*\.jar$', n):
                    unpack(d + '/' + n, dest)
        aars.append(d)
    return aars


def expand_macros(res):
    """aapt2 2.19 knows no <macro> resources: each @macro/ reference gets the macro's value."""
    files = [os.path.join(r, f) for r, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
    macros = {}
    for p in files:
        s = open(p, encoding='utf-8').read()
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', s))
    if not macros:
        return
    for p in files:
        s = open(p, encoding='utf-8').read()
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
        t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
        if t != s:
            open(p, 'w', encoding='utf-8').write(t)


def framework_ids(cls):
    out = subprocess.run(['javap', '-cp', ANDROID_ALL, '-constants', 'android.R$' + cls],
                         check=True, capture_output=True, text=True).stdout
    return dict(re.findall(r' (\w+) = (\d+);', out))


def extra_framework(res_dirs):
    """A tiny 'android' package with the newer framework resources that the libraries name and
    the API-29 framework-res lacks, under their SDK-35 ids."""
    apk = T + '/aapt/extra.apk'
    if os.path.exists(apk):
        return apk
    known = subprocess.run(['aapt2', 'dump', 'resources', FRAMEWORK], check=True, capture_output=True, text=True).stdout
    known = set(re.findall(r'resource 0x\w+ (\w+/\w+)', known))
    used = set()
    for d in res_dirs:
        for r, _, fs in os.walk(d):
            for f in fs:
                s = open(os.path.join(r, f), encoding='utf-8', errors='ignore').read()
                used |= {'attr/' + a for a in re.findall(r'android:(\w+)=', s)}
                used |= set(re.findall(r'[@?]android:(?:attr/)?(attr/\w+|color/\w+)', s))
                used |= {'attr/' + a for a in re.findall(r'<item name="android:(\w+)"', s)}
    ids = {'attr': framework_ids('attr'), 'color': framework_ids('color')}
    missing = sorted(u for u in used - known if u.split('/')[1] in ids[u.split('/')[0]])
    d = T + '/aapt/extra'
    os.makedirs(d + '/res/values', exist_ok=True)
    with open(d + '/res/values/values.xml', 'w') as f:
        f.write('<resources>%s</resources>' % ''.join(
            ('<attr name="%s" format="float|integer|color|reference" />' if t == 'attr' else '<color name="%s">#000000</color>')
            % n + '<public type="%s" name="%s" id="0x%08x" />' % (t, n, int(ids[t][n]))
            for t, n in (m.split('/') for m in missing)))
    with open(d + '/AndroidManifest.xml', 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />')
    run('aapt2', 'compile', '--dir', d + '/res', '-o', d + '/res.zip')
    run('aapt2', 'link', '-x', '--manifest', d + '/AndroidManifest.xml', '-o', apk, d + '/res.zip')
    return apk


def symbols(path):
    """R.txt lines as {(type, name): (java type, value)}."""
    out = {}
    for line in open(path):
        m = re.match(r'(int(?:\[\])?) (\w+) (\w+) (.*)', line.strip())
        if m:
            out[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return out


def write_r(pkg, table, keys):
    classes = {}
    for t, n in sorted(keys):
        if (t, n) in table:
            jt, v = table[(t, n)]
            classes.setdefault(t, []).append('public static final %s %s = %s;' % (jt, n, v))
    d = T + '/r/' + pkg.replace('.', '/')
    os.makedirs(d, exist_ok=True)
    with open(d + '/R.java', 'w') as f:
        f.write('package %s;\npublic final class R {\n%s}\n' % (pkg, ''.join(
            'public static final class %s {\n%s\n}\n' % (t, '\n'.join(v)) for t, v in classes.items())))
    return d + '/R.java'


def main():
    os.makedirs(T + '/aapt', exist_ok=True)
    marker = T + '/classes/.android-libraries'
    lines = open('deps.txt').read().split()
    libs = fetch('libs', lines)
    aars = [T + '/aar/' + os.path.basename(f)[:-4] for f in libs if f.endswith('.aar')]
    if not os.path.exists(marker):
        unpack_all(libs, T + '/classes')
        open(marker, 'w').close()
    # AARs that the tests' own Maven dependencies bring (pom.xml copies them; Maven puts none on a class path).
    if os.path.isdir(T + '/test-aars'):
        unpack_all([T + '/test-aars/' + f for f in os.listdir(T + '/test-aars')], T + '/test-classes')

    libs_res = []
    for d in aars:
        if os.path.isdir(d + '/res') and os.listdir(d + '/res'):
            flat = T + '/aapt/' + os.path.basename(d) + '.zip'
            if not os.path.exists(flat):
                expand_macros(d + '/res')
                run('aapt2', 'compile', '--dir', d + '/res', '-o', flat)
            libs_res.append((d, flat))
    extra = extra_framework([d + '/res' for d, _ in libs_res])
    run('aapt2', 'compile', '--dir', 'src/main/res', '-o', T + '/aapt/app.zip')
    link = ['aapt2', 'link', '-I', FRAMEWORK, '-I', extra, '--auto-add-overlay', '--manifest',
            'src/main/AndroidManifest.xml', '--output-text-symbols', T + '/R.txt', '-o', T + '/resources.ap_']
    if os.path.isdir('src/main/assets'):
        link += ['-A', 'src/main/assets']
    for _, flat in libs_res:
        link += ['-R', flat]
    run(*link, '-R', T + '/aapt/app.zip')

    # R classes with the linked ids: the app's (all but the styleables, which its code does not
    # read and which would outgrow a class initializer), and each library's own (its R.txt).
    table = symbols(T + '/R.txt')
    sources = [write_r(PKG, table, {k for k in table if k[0] != 'styleable'})]
    for d in aars:
        if os.path.exists(d + '/R.txt') and os.path.getsize(d + '/R.txt'):
            pkg = re.search(r'package="([\w.]+)"', open(d + '/AndroidManifest.xml').read()).group(1)
            sources.append(write_r(pkg, table, symbols(d + '/R.txt').keys()))
    run('javac', '-nowarn', '-d', T + '/classes', *sources)

    os.makedirs(T + '/test-classes/com/android/tools', exist_ok=True)
    with open(T + '/test-classes/com/android/tools/test_config.properties', 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (os.path.abspath('src/main/AndroidManifest.xml'), T + '/resources.ap_', PKG))


main()

#!/usr/bin/env python3
# Rebuilds the stand-in server's binary files from catalog.json: one tiny aapt-built APK per catalogue entry
# (apk/<package>-<versionCode>.apk, package name and versions as in the catalogue) and one plain PNG per image kind (img/).
import json, os, struct, subprocess, tempfile, zlib
here = os.path.dirname(os.path.abspath(__file__))
cat = json.load(open(os.path.join(here, 'catalog.json'), encoding='utf-8'))
os.makedirs(os.path.join(here, 'apk'), exist_ok=True); os.makedirs(os.path.join(here, 'img'), exist_ok=True)
for f in os.listdir(os.path.join(here, 'apk')): os.remove(os.path.join(here, 'apk', f))
for a in cat['apps'] + [cat['market']]:
    with tempfile.TemporaryDirectory() as t:
        with open(os.path.join(t, 'AndroidManifest.xml'), 'w', encoding='utf-8') as m:
            m.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%d" '
                    'android:versionName="%s"><uses-sdk android:minSdkVersion="%d"/><application android:label="%s"/></manifest>'
                    % (a['package'], a['versionCode'], a['versionName'], a['minSdk'], a['name']))
        out = os.path.join(here, 'apk', '%s-%d.apk' % (a['package'], a['versionCode']))
        subprocess.check_call(['aapt', 'package', '-f', '-M', os.path.join(t, 'AndroidManifest.xml'),
                               '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', out])
def png(name, w, h, rgb):
    chunk = lambda k, d: struct.pack('>I', len(d)) + k + d + struct.pack('>I', zlib.crc32(k + d))
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    open(os.path.join(here, 'img', name + '.png'), 'wb').write(data)
for name, w, h, rgb in [('icon', 72, 72, (63, 143, 210)), ('shot', 48, 80, (70, 163, 90)), ('banner', 96, 40, (224, 112, 58)),
                        ('cat', 48, 48, (176, 74, 208)), ('special', 96, 48, (240, 190, 40))]:
    png(name, w, h, rgb)

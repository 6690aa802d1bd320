#!/usr/bin/env python3
"""Usage: python3 build/excluded.py <checkout> [--keep] [--errors PREFIX...]
Maintains pom.xml's excluded.sources (files out of the build until they compile).
Recomputes pom.xml's excluded.sources from scratch: compiles, excludes every file with an error,
repeats until the build compiles. --keep starts from the current list instead. With --errors, stops after the first javac round (kotlin files
that fail are excluded first) and prints the javac errors of files under the given prefixes
(paths under src/main/java), with everything else included."""
import re, subprocess, sys
wt = sys.argv[1]
POM = wt + '/pom.xml'
errors_mode = '--errors' in sys.argv
prefixes = sys.argv[sys.argv.index('--errors') + 1:] if errors_mode else []
def put(ex):
    p = open(POM).read()
    body = '\n' + ''.join('      %s\n' % e for e in sorted(ex)) + '    '
    p = re.sub(r'<excluded\.sources>.*?</excluded\.sources>', '<excluded.sources>' + body + '</excluded.sources>', p, flags=re.S)
    open(POM, 'w').write(p)
if '--keep' in sys.argv:
    ex = set(re.search(r'<excluded\.sources>(.*?)</excluded\.sources>', open(POM).read(), re.S).group(1).split())
else:
    ex = set()
put(ex)
for it in range(40):
    r = subprocess.run(['mvn', '-B', '-o', 'compile'], cwd=wt, capture_output=True, text=True)
    out = r.stdout
    errs = '\n'.join(l for l in out.splitlines() if l.startswith('[ERROR]'))
    files = set(re.findall(r'/target/src/([^:\s]+\.(?:java|kt))', errs))
    files |= set('stubs/' + f for f in re.findall(r'/target/stubs/([^:\s]+\.(?:java|kt))', errs))
    kt_failed = 'kotlin-maven-plugin' in out and 'BUILD FAILURE' in out and any(f.endswith('.kt') for f in files)
    print('round', it, 'rc', r.returncode, 'failing', len(files), 'excluded', len(ex), flush=True)
    if errors_mode and not kt_failed:
        show = False
        seen = set()
        for line in out.splitlines():
            m = re.search(r'^\[ERROR\] .*/target/(?:src|(stubs))/([^:\s]+\.java)', line)
            if m:
                m = re.match(r'(.*)', (m.group(1) + '/' if m.group(1) else '') + m.group(2))
            if m:
                show = any(m.group(1).startswith(p) for p in prefixes) and line not in seen
                seen.add(line)
                if show:
                    print(line.replace('[ERROR] ', '').replace(wt + '/target/src/', '').replace(wt + '/target/', ''))
            elif line.startswith('[INFO]') or line.startswith('[ERROR] Failed') or line.startswith('[ERROR] -'):
                show = False
            elif show:
                print('    ' + line.replace('[ERROR] ', '').strip())
        break
    if r.returncode == 0:
        break
    if not files:
        print(out[-4000:]); break
    ex |= files
    put(ex)
print('excluded now:', len(ex))

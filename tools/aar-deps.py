#!/usr/bin/env python3
"""Writes the flat dependency list into pom.xml, between the <!-- aar-deps:begin/end --> markers.

  python3 tools/aar-deps.py tools/main-deps.txt tools/test-deps.txt --pom pom.xml

Walks the POM graph of the listed top-level deps the way Gradle does (highest version wins, a POM's
dependencyManagement counts as a constraint; a version that is not served moves to the next listed
one). Android artifacts are written with their real <type> and a *:* exclusion, KMP roots (empty,
pointing at -android/-jvm) are dropped, plain JVM libraries are declared normally. POMs come only
through Maven: a throwaway pom with pom-type dependencies and `mvn dependency:resolve`.
Set M2_REPO if the local repository is not ~/.m2/repository.
"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

REPO = os.environ.get('M2_REPO', os.path.expanduser('~/.m2/repository'))
EXCL = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'


def vkey(v):
    return [(2, int(p)) if p.isdigit() else (1, p) for p in re.split(r'[.-]', v)] + [(1.5, '')]


def path(g, a, v, ext):
    return os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.{ext}')


def mvn(coords):
    """Asks Maven for the POMs of coords [(g, a, version-or-range)], nothing transitive."""
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   f'<type>pom</type>{EXCL}</dependency>' for g, a, v in coords)
    with tempfile.TemporaryDirectory() as d:
        with open(os.path.join(d, 'pom.xml'), 'w') as f:
            f.write('<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>tmp</artifactId>'
                    f'<version>0</version><dependencies>{deps}</dependencies></project>')
        subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(d, 'pom.xml'), 'dependency:resolve'],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


served = {}  # (g, a, v) -> version actually served


def fetch(gavs):
    todo = [x for x in gavs if x not in served and not os.path.exists(path(*x, 'pom'))]
    if todo:
        mvn(todo)
    missing = [x for x in todo if not os.path.exists(path(*x, 'pom'))]
    if missing:  # a range makes Maven fetch maven-metadata; take the next listed version
        mvn([(g, a, f'[{v},)') for g, a, v in missing])
        for g, a, v in missing:
            meta = os.path.join(REPO, *g.split('.'), a, 'maven-metadata-central.xml')
            vs = [e.text for e in ET.parse(meta).iter('version')] if os.path.exists(meta) else []
            nxt = sorted((x for x in vs if vkey(x) >= vkey(v)), key=vkey)
            if not nxt:
                sys.exit(f'not served: {g}:{a}:{v}')
            print(f'note: {g}:{a}:{v} not served, using {nxt[0]}', file=sys.stderr)
            served[(g, a, v)] = nxt[0]
            fetch([(g, a, nxt[0])])
    for x in gavs:
        served.setdefault(x, x[2])


poms = {}


def pom(g, a, v):
    if (g, a, v) not in poms:
        root = ET.parse(path(g, a, v, 'pom')).getroot()
        for e in root.iter():
            e.tag = e.tag.split('}')[-1]
        props = {'project.version': v, 'version': v, 'pom.version': v}
        props.update({e.tag: (e.text or '').strip() for e in root.findall('properties/*')})
        sub = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), (s or '').strip())

        def deps(xp):
            out = []
            for d in root.findall(xp):
                t = {k: sub(d.findtext(k)) for k in ('groupId', 'artifactId', 'version', 'scope', 'optional', 'type')}
                t['version'] = re.sub(r'^\[([^,]+)\]$', r'\1', t['version'])  # [1.7.6] pins 1.7.6
                if t['version'] and not re.search(r'[$,\[(]', t['version']) and t['type'] != 'pom':
                    out.append(t)
            return out
        poms[(g, a, v)] = dict(packaging=sub(root.findtext('packaging')) or 'jar',
                               deps=[d for d in deps('dependencies/dependency')
                                     if d['scope'] in ('', 'compile', 'runtime') and d['optional'] != 'true'],
                               dm=deps('dependencyManagement/dependencies/dependency'))
    return poms[(g, a, v)]


def resolve(roots):
    """Returns {(g, a): version} for everything reachable from roots, highest version winning."""
    want = {}
    for g, a, v in roots:
        want[(g, a)] = max(want.get((g, a), v), v, key=vkey)
    while True:
        seen, front, floor = set(), list(want.keys() & {(g, a) for g, a, _ in roots}), {}
        while front:
            fetch([(g, a, want[(g, a)]) for g, a in front])
            nxt = []
            for ga in front:
                seen.add(ga)
                p = pom(*ga, served[(*ga, want[ga])])
                for d in p['deps']:
                    dga = (d['groupId'], d['artifactId'])
                    floor[dga] = max(floor.get(dga, d['version']), d['version'], key=vkey)
                    want.setdefault(dga, d['version'])
                    if dga not in seen and dga not in nxt and dga not in front:
                        nxt.append(dga)
                for d in p['dm']:
                    dga = (d['groupId'], d['artifactId'])
                    floor[dga] = max(floor.get(dga, d['version']), d['version'], key=vkey)
            front = nxt
        new = {ga: max(want[ga], floor.get(ga, want[ga]), key=vkey) for ga in seen}
        if new == {ga: want[ga] for ga in seen}:
            return {ga: served[(*ga, want[ga])] for ga in seen}
        want.update(new)


def read(f):
    return [tuple(l.split(':')) for l in map(str.strip, open(f)) if l and not l.startswith('#')]


def main():
    args = sys.argv[1:]
    out = args[args.index('--pom') + 1] if '--pom' in args else None
    main_roots, test_roots = read(args[0]), read(args[1])
    every = resolve(main_roots + test_roots)
    in_main = resolve(main_roots).keys()
    lines = []
    for scope, keys in (('', in_main), ('test', every.keys() - in_main)):
        for g, a in sorted(keys):
            v = every[(g, a)]
            p = pom(g, a, v)
            if p['packaging'] == 'pom' or any(d['groupId'] == g and d['artifactId'] in (a + '-android', a + '-jvm')
                                              for d in p['deps']):
                continue  # BOM or KMP root
            aar = p['packaging'] == 'aar'
            lines.append(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                         + ('<type>aar</type>' if aar else '') + (f'<scope>{scope}</scope>' if scope else '')
                         + (EXCL if aar or g.startswith('androidx.') else '') + '</dependency>')
    block = '\n'.join('    ' + l for l in lines)
    if not out:
        print(block)
        return
    text = open(out).read()
    text, n = re.subn(r'(<!-- aar-deps:begin -->).*?(\s*<!-- aar-deps:end -->)',
                      lambda m: m.group(1) + '\n' + block + m.group(2), text, flags=re.S)
    if n != 1:
        sys.exit(f'no <!-- aar-deps:begin/end --> markers in {out}')
    open(out, 'w').write(text)
    print(f'{len(lines)} dependencies written to {out}', file=sys.stderr)


main()

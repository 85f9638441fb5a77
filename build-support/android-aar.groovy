// Android glue for a plain Maven build.  Run by gmavenplus-plugin (goal "execute",
// phase generate-sources); gmavenplus binds `project` (MavenProject), `session`, `log`.
//
//  1. Every dependency of <type>aar</type> (compile/provided/runtime/test scope) is
//     unpacked to target/aar/<groupId>/<artifactId>-<version>/ and its Maven Artifact is
//     re-pointed at the AAR's classes.jar with a "jar" handler, so kotlin-maven-plugin,
//     javac, surefire and exec:java all see it on their class paths (Maven itself never
//     puts an .aar on a class path).  Jars under an AAR's libs/ are appended the same way.
//     While unpacking, res/ is rewritten for aapt1 (see fixResForAapt1) and classes.jar is
//     scanned for the <package>.R classes its bytecode uses.
//  2. Debian's aapt (Android 10 / API 29) compiles src/main/res + every non-test AAR's res/
//     (library before its dependencies) into target/android/resources.ap_, and writes R.java
//     for the app package and, via --extra-packages, for each library package whose R is
//     referenced by some AAR's bytecode (AARs ship no R classes; AGP normally makes them).
//  3. Robolectric finds the result through com/android/tools/test_config.properties
//     (android_resource_apk, android_merged_manifest, android_merged_assets,
//     android_custom_package), written to a generated test-resource directory.
//
// Properties (pom <properties> or -D):  android.aapt (default "aapt"),
// android.frameworkRes (default /usr/share/android-framework-res/framework-res.apk),
// android.manifest, android.res, android.assets (defaults under src/main/),
// android.extraRPackages (a.b:c.d — extra packages to generate an R class for),
// app.server (base URL written to BuildConfig.SERVER).

import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.model.Resource

import javax.xml.parsers.DocumentBuilderFactory
import java.util.zip.ZipFile

final String UNPACK_FORMAT = 'v2'   // bump when fixResForAapt1/scanRRefs change: re-unpacks AARs

def prop = { String key, String dflt ->
    String v = session.userProperties.getProperty(key) ?: project.properties.getProperty(key)
    (v == null || v.trim().isEmpty()) ? dflt : v.trim()
}

File base = project.basedir
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')
File outDir = new File(target, 'android')
File genR = new File(target, 'generated-sources/r')
File genTestRes = new File(target, 'generated-test-resources/android')
File apk = new File(outDir, 'resources.ap_')
File mergedAssets = new File(outDir, 'assets')
File manifest = new File(prop('android.manifest', new File(base, 'src/main/AndroidManifest.xml').path))
File appRes = new File(prop('android.res', new File(base, 'src/main/res').path))
File appAssets = new File(prop('android.assets', new File(base, 'src/main/assets').path))
String aapt = prop('android.aapt', 'aapt')
File frameworkRes = new File(prop('android.frameworkRes', '/usr/share/android-framework-res/framework-res.apk'))

if (!manifest.isFile()) throw new IllegalStateException("No Android manifest at ${manifest}")
if (!frameworkRes.isFile()) throw new IllegalStateException(
        "${frameworkRes} missing: apt-get install -y aapt android-framework-res")

def manifestPackage = { File f ->
    def m = (f.getText('UTF-8') =~ /(?s)<manifest\b[^>]*?\bpackage\s*=\s*"([^"]+)"/)
    m.find() ? m.group(1) : null
}
String appPackage = manifestPackage(manifest)

// AAR res/ was written by AGP's merger for aapt2; Debian's aapt (aapt1) needs three rewrites:
//  * <id name="x"/>                      -> <item type="id" name="x"/>
//  * <attr name="android:foo" format=".."/> inside <declare-styleable> -> drop format=
//    (aapt1 reads it as a second definition of the framework attr: "already been defined")
//  * in layouts/xml/menus, a forward reference "@id/x" (declared later by "@+id/x")
//    -> "@+id/x" (aapt1: "No resource found that matches the given name")
def fixResForAapt1 = { File res ->
    if (!res.isDirectory()) return
    res.listFiles().findAll { it.isDirectory() && !it.name.startsWith('values') }.each { d ->
        d.listFiles().findAll { it.name.endsWith('.xml') }.each { f ->
            String s = f.getText('UTF-8')
            String t = s.replace('"@id/', '"@+id/')
            if (t != s) f.setText(t, 'UTF-8')
        }
    }
    res.listFiles().findAll { it.isDirectory() && it.name.startsWith('values') }.each { d ->
        d.listFiles().findAll { it.name.endsWith('.xml') }.each { f ->
            String s = f.getText('UTF-8')
            String t = s.replaceAll(/<id(\s+[^>]*?)\s*\/>/, '<item type="id"$1/>')
                    .replaceAll(/<id(\s+[^>]*?)>\s*<\/id>/, '<item type="id"$1/>')
            t = t.replaceAll(/<attr\b[^>]*>/) { String tag ->
                tag.contains('name="android:') ? tag.replaceAll(/\s+format="[^"]*"/, '') : tag
            }
            if (t != s) f.setText(t, 'UTF-8')
        }
    }
}

// Which <package>.R classes does a jar's bytecode use?  (constant-pool strings "a/b/R$id")
def scanRRefs = { File jar ->
    Set<String> pkgs = new TreeSet<>()
    if (!jar.isFile()) return pkgs
    new ZipFile(jar).withCloseable { zip ->
        zip.entries().findAll { !it.directory && it.name.endsWith('.class') }.each { e ->
            String s = new String(zip.getInputStream(e).bytes, 'ISO-8859-1')
            int i = s.indexOf('/R$')
            while (i > 0) {
                int b = i
                while (b > 0) {
                    char c = s.charAt(b - 1)
                    if (!(Character.isLetterOrDigit(c) || c == ('_' as char) || c == ('/' as char))) break
                    b--
                }
                if (b < i) pkgs << s.substring(b, i).replace('/', '.')
                i = s.indexOf('/R$', i + 3)
            }
        }
    }
    pkgs
}

// ---- 1. unpack AARs, put classes.jar on the class path --------------------------------
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'
jarHandler.language = 'java'
jarHandler.addedToClasspath = true

class Lib { String key; String pkg; File dir; File pom; String scope; Set<String> rrefs }
List<Lib> libs = []
List<DefaultArtifact> extraJars = []

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File aar = a.file
    if (aar == null || !aar.name.endsWith('.aar')) {
        // already converted (same project object seen twice) -> nothing to do
        return
    }
    File dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    File stamp = new File(dir, '.unpacked')
    String stampText = "${UNPACK_FORMAT}:${aar.path}:${aar.lastModified()}".toString()
    if (!stamp.isFile() || stamp.text != stampText) {
        dir.deleteDir()
        dir.mkdirs()
        new ZipFile(aar).withCloseable { zip ->
            zip.entries().each { e ->
                File out = new File(dir, e.name)
                if (!out.canonicalPath.startsWith(dir.canonicalPath + File.separator)) return
                if (e.directory) { out.mkdirs(); return }
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << zip.getInputStream(e) }
            }
        }
        fixResForAapt1(new File(dir, 'res'))
        new File(dir, '.rrefs').text = scanRRefs(new File(dir, 'classes.jar')).join('\n')
        stamp.text = stampText
    }
    File classes = new File(dir, 'classes.jar')
    if (!classes.isFile()) {   // resource-only AAR: give the class path an empty jar
        new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    }
    File pom = new File(aar.parentFile, aar.name.replaceAll(/\.aar$/, '.pom'))
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { j ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}__${j.name - '.jar'}", a.version,
                a.scope, 'jar', null, jarHandler)
        x.file = j
        extraJars << x
    }
    File m = new File(dir, 'AndroidManifest.xml')
    File rr = new File(dir, '.rrefs')
    libs << new Lib(key: "${a.groupId}:${a.artifactId}", pkg: m.isFile() ? manifestPackage(m) : null,
            dir: dir, pom: pom, scope: a.scope,
            rrefs: (rr.isFile() ? rr.readLines().findAll { it } : []) as Set)
}
if (!extraJars.isEmpty()) project.artifacts.addAll(extraJars)
log.info("android: ${libs.size()} AARs on the class path (${aarRoot})")

// ---- 2. aapt: resources.ap_ + R.java --------------------------------------------------
List<Lib> resLibs = libs.findAll { it.scope != 'test' }

// Order library res dirs so that a library comes before the libraries it depends on
// (aapt: the first -S that defines a resource wins, like Gradle's merge priority).
Map<String, Lib> byKey = resLibs.collectEntries { [(it.key): it] }
Map<String, List<String>> deps = [:]
def dbf = DocumentBuilderFactory.newInstance()
resLibs.each { l ->
    List<String> d = []
    if (l.pom.isFile()) {
        def doc = dbf.newDocumentBuilder().parse(l.pom)
        def nodes = doc.getElementsByTagName('dependency')
        for (int i = 0; i < nodes.length; i++) {
            def n = nodes.item(i)
            def g = n.getElementsByTagName('groupId').item(0)?.textContent?.trim()
            def art = n.getElementsByTagName('artifactId').item(0)?.textContent?.trim()
            if (byKey.containsKey("${g}:${art}".toString())) d << "${g}:${art}".toString()
        }
    }
    deps[l.key] = d
}
List<Lib> postOrder = []
Set<String> seen = [] as Set
def visit
visit = { String k ->
    if (!seen.add(k)) return
    deps[k].each { visit(it) }
    postOrder << byKey[k]
}
resLibs.each { visit(it.key) }
List<Lib> ordered = postOrder.reverse()

List<File> resDirs = []
if (appRes.isDirectory()) resDirs << appRes
ordered.each { l ->
    File r = new File(l.dir, 'res')
    if (r.isDirectory() && r.list().length > 0) resDirs << r
}
// AARs ship no R classes: generate <pkg>.R for every library package whose R some AAR's
// bytecode references (plus -Dandroid.extraRPackages=a.b:c.d for ones only your code uses).
Set<String> referenced = new HashSet<>()
resLibs.each { referenced.addAll(it.rrefs) }
Set<String> extraPackages = new LinkedHashSet<>()
ordered.each { l -> if (l.pkg && l.pkg != appPackage && referenced.contains(l.pkg)) extraPackages << l.pkg }
prop('android.extraRPackages', '').split(/[:,\s]+/).findAll { it && it != appPackage }.each { extraPackages << it }

// merged assets: app first, then libraries (first copy wins)
List<File> assetDirs = []
if (appAssets.isDirectory()) assetDirs << appAssets
ordered.each { l -> File d = new File(l.dir, 'assets'); if (d.isDirectory()) assetDirs << d }

List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', manifest.path, '-I', frameworkRes.path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-A', mergedAssets.path, '-J', genR.path, '-F', apk.path]
if (!extraPackages.isEmpty()) cmd += ['--extra-packages', extraPackages.join(':')]

// up-to-date check: same command line and no input newer than the apk
File cmdFile = new File(outDir, 'aapt.cmd')
long newest = manifest.lastModified()
([appRes, appAssets].findAll { it.exists() }).each { d ->
    d.eachFileRecurse { f -> newest = Math.max(newest, f.lastModified()) }
    newest = Math.max(newest, d.lastModified())
}
libs.each { newest = Math.max(newest, new File(it.dir, '.unpacked').lastModified()) }
boolean upToDate = apk.isFile() && cmdFile.isFile() && cmdFile.text == cmd.join('\n') &&
        apk.lastModified() >= newest && genR.isDirectory()

if (upToDate) {
    log.info("android: resources up to date (${apk})")
} else {
    outDir.mkdirs()
    mergedAssets.deleteDir()
    mergedAssets.mkdirs()
    assetDirs.reverse().each { d ->   // later copies overwrite: app assets copied last win
        d.eachFileRecurse { f ->
            if (f.isFile()) {
                File o = new File(mergedAssets, d.toPath().relativize(f.toPath()).toString())
                o.parentFile.mkdirs()
                o.bytes = f.bytes
            }
        }
    }
    genR.deleteDir()
    genR.mkdirs()
    apk.delete()
    log.info("android: aapt with ${resDirs.size()} res dirs, R for ${appPackage} + ${extraPackages.size()} library packages")
    log.debug(cmd.join(' '))
    def pb = new ProcessBuilder(cmd).redirectErrorStream(true)
    Process proc
    try {
        proc = pb.start()
    } catch (IOException e) {
        throw new IllegalStateException("cannot run '${aapt}': apt-get install -y aapt android-framework-res", e)
    }
    String out = proc.inputStream.getText('UTF-8')
    int rc = proc.waitFor()
    if (rc != 0) {
        log.error(out)
        throw new IllegalStateException("aapt failed (exit ${rc}); command:\n" + cmd.join(' '))
    }
    out.readLines().findAll { it.trim() }.take(20).each { log.warn('aapt: ' + it) }
    cmdFile.text = cmd.join('\n')
}
// BuildConfig: version from the manifest, SERVER from -Dapp.server (empty: URLs stay as the code writes them)
def manifestAttr = { String name -> def m = (manifest.getText('UTF-8') =~ /android:${name}\s*=\s*"([^"]*)"/); m.find() ? m.group(1) : '' }
File buildConfig = new File(genR, appPackage.replace('.', '/') + '/BuildConfig.java')
buildConfig.parentFile.mkdirs()
String buildConfigText = """package ${appPackage};

public final class BuildConfig {
    public static final String APPLICATION_ID = "${appPackage}";
    public static final int VERSION_CODE = ${manifestAttr('versionCode')};
    public static final String VERSION_NAME = "${manifestAttr('versionName')}";
    public static final String SERVER = "${prop('app.server', '')}";
}
"""
if (!buildConfig.isFile() || buildConfig.text != buildConfigText) buildConfig.text = buildConfigText
project.addCompileSourceRoot(genR.path)

// ---- 3. tell Robolectric where the binary resources are --------------------------------
File cfg = new File(genTestRes, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
String cfgText = [
        "android_resource_apk=${apk.absolutePath}",
        "android_merged_manifest=${manifest.absolutePath}",
        "android_merged_assets=${mergedAssets.absolutePath}",
        "android_custom_package=${appPackage}",
].collect { it.replace('\\', '/') }.join('\n') + '\n'
if (!cfg.isFile() || cfg.text != cfgText) cfg.text = cfgText
if (!project.testResources.any { it.directory == genTestRes.path }) {
    def r = new Resource()
    r.directory = genTestRes.path
    project.addTestResource(r)
}

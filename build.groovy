// Build step run by gmavenplus at initialize: puts the androidx artifacts of android-deps.txt on the
// class path (AARs as their classes.jar), compiles the resources with aapt into target/res.apk with an
// R class for each library package, and points Robolectric at the manifest and that apk.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.handler.ArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def system = session.container.lookup(RepositorySystem)
def jarHandler = session.container.lookup(ArtifactHandler, 'jar')
def added = []
def resDirs = []
def packages = [] as LinkedHashSet

def write = { File to, String name, byte[] data ->
    def file = new File(to, name)
    file.parentFile.mkdirs()
    file.bytes = data
}

def addJar = { String g, String a, String v, String scope, File file ->
    def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scope, 'jar', null, jarHandler)
    art.file = file
    added << art
}

new File(base, 'android-deps.txt').eachLine { line ->
    if (!line.trim() || line.startsWith('#')) return
    def (coords, scope) = (line.split(' ') + ['compile'])
    def (g, a, v, ext) = coords.split(':')
    def request = new ArtifactRequest(new org.eclipse.aether.artifact.DefaultArtifact(g, a, ext, v), project.remoteProjectRepositories, null)
    File file = system.resolveArtifact(session.repositorySession, request).artifact.file
    if (ext == 'jar') { addJar(g, a, v, scope, file); return }
    def dir = new File(target, "aar/$g.$a")
    dir.deleteDir()
    new java.util.zip.ZipFile(file).withCloseable { zip ->
        zip.entries().findAll { !it.directory }.each { write(dir, it.name, zip.getInputStream(it).bytes) }
    }
    addJar(g, a, v, scope, new File(dir, 'classes.jar'))
    new File(dir, 'libs').listFiles()?.each { addJar(g, "$a-${it.name}", v, scope, it) }
    packages << new groovy.xml.XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    def res = new File(dir, 'res')
    if (!res.directory) return
    resDirs << res
    // aapt v1 does not read <id name=".."/> nor the API 31 attribute android:lStar.
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml') || !f.parentFile.name.startsWith('values')) return
        f.text = f.text.replaceAll(/<id name="(\w+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    }
}
def all = new LinkedHashSet(project.@resolvedArtifacts ?: [])
all.addAll(added)
project.resolvedArtifacts = all

// The app's resources keep the ids of the committed R.java.
def appRes = new File(target, 'app-res')
appRes.deleteDir()
def mainRes = new File(base, 'src/main/res')
mainRes.eachFileRecurse(groovy.io.FileType.FILES) { write(appRes, mainRes.toPath().relativize(it.toPath()).toString(), it.bytes) }
def publicXml = new StringBuilder('<resources>\n')
def type = null
new File(base, 'src/main/java/com/zenvivel/club/R.java').eachLine { line ->
    def cls = line =~ /class (\w+) \{/
    if (cls) type = cls[0][1]
    def field = line =~ /int (\w+) = (0x\w+);/
    if (field) {
        def name = type == 'style' ? field[0][1].replace('_', '.') : field[0][1]
        publicXml << "  <public type=\"$type\" name=\"$name\" id=\"${field[0][2]}\"/>\n"
    }
}
new File(appRes, 'values/public.xml').text = publicXml.append('</resources>\n').toString()

def gen = new File(target, 'generated-sources/r')
gen.deleteDir()
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', "$base/src/main/AndroidManifest.xml", '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', appRes.path] + resDirs.collectMany { ['-S', it.path] } +
          ['--extra-packages', packages.join(':'), '-J', gen.path, '-F', "$target/res.apk"]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
new File(gen, 'com/zenvivel/club/R.java').delete()
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/res.apk
android_custom_package=com.zenvivel.club
"""

// Maven puts no AAR on a class path: unpack each one's classes (jetified where it still names the old support
// library) into the output folders, copy its res/ for aapt (rewritten to the forms Debian's aapt reads),
// then make R (both com.sjm.xiaodethird.R and com.talnodex.yuelai.R, one table) and the resource package with aapt.
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor

def target = new File(project.build.directory)
def base = project.basedir
def aars = new File(target, 'aars')
def marker = new File(aars, 'unpacked')


def unzipJar = { InputStream jar, File dest ->
    def zin = new ZipInputStream(jar)
    def e
    while ((e = zin.nextEntry) != null) {
        if (e.directory || (e.name.startsWith('META-INF/') && !e.name.endsWith('.kotlin_module'))) continue
        def f = new File(dest, e.name)
        f.parentFile.mkdirs()
        f.withOutputStream { it << zin }
    }
}

if (!marker.exists()) {
    def processor = Processor.getField('Companion').get(null)
            .createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
    project.artifacts.findAll { it.type == 'aar' }.each { a ->
        File aar = a.file
        if (!a.groupId.startsWith('androidx.')) {
            def out = new File(target, "jetified/${a.artifactId}.aar")
            out.parentFile.mkdirs()
            processor.transform2([new FileMapping(aar, out)] as Set, true, false)
            if (out.exists()) aar = out
        }
        def dest = new File(project.build.outputDirectory)
        def resDir = new File(aars, a.artifactId)
        new ZipFile(aar).withCloseable { zip ->
            zip.entries().each { e ->
                if (e.directory) return
                if (e.name == 'classes.jar' || (e.name.startsWith('libs/') && e.name.endsWith('.jar'))) {
                    zip.getInputStream(e).withCloseable { unzipJar(it, dest) }
                } else if (a.scope != 'test' && (e.name.startsWith('res/') || e.name == 'AndroidManifest.xml')) {
                    def f = new File(resDir, e.name)
                    f.parentFile.mkdirs()
                    def bytes = zip.getInputStream(e).bytes
                    if (e.name.startsWith('res/values') && e.name.endsWith('.xml')) {
                        def text = new String(bytes, 'UTF-8')
                                .replaceAll(/<id name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')
                                .replaceAll(/<attr format="[^"]*" name="(android:[^"]*)"\s*\/>/, '<attr name="$1"/>')
                        f.setText(text, 'UTF-8')
                    } else {
                        f.bytes = bytes
                    }
                }
            }
        }
    }
    marker.text = 'ok'
}

// aapt: one resource table, R for the app's two packages and for each library that has resources
def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '-J', gen.path, '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-S', new File(base, 'src/main/res').path]
def packages = ['com.talnodex.yuelai']
aars.eachDir { d ->
    def res = new File(d, 'res')
    def manifest = new File(d, 'AndroidManifest.xml')
    if (res.isDirectory() && res.list().length > 0) {
        cmd += ['-S', res.path]
        def m = manifest.text =~ /package="([^"]+)"/
        if (m.find()) packages << m.group(1)
    }
}
cmd += ['-A', new File(base, 'src/main/assets').path, '-I', project.properties['framework.res'], '--auto-add-overlay',
        '--extra-packages', packages.unique().join(':'), '-F', new File(target, 'resources.ap_').path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

// Robolectric reads the app's manifest, resources and assets from this file
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_merged_assets=${new File(base, 'src/main/assets').path}
android_resource_apk=${new File(target, 'resources.ap_').path}
android_custom_package=com.sjm.xiaodethird
"""

// Run by gmavenplus at generate-sources. Maven puts no AAR on a class path, so each AAR is unpacked,
// its classes.jar stands in for it on the compile and test class paths, and Debian's aapt compiles
// the app's resources with the AARs' into the R classes and the resources apk that Robolectric reads.
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def base = project.basedir
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def dir = new File(target, "aars/${aar.groupId}.${aar.artifactId}")
    new ZipFile(aar.file).withCloseable { zip ->
        zip.entries().findAll { !it.directory }.each { entry ->
            def out = new File(dir, entry.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(entry).bytes
        }
    }
    // aapt 10 reads no <id name="x"/> shorthand
    dir.eachFileRecurse { file ->
        if (file.parentFile.name.startsWith('values') && file.name.endsWith('.xml')) {
            file.text = file.text.replace('<id name=', '<item type="id" name=')
        }
    }
    aar.file = new File(dir, 'classes.jar')
    aar.artifactHandler.addedToClasspath = true
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) {
        resDirs << res
    }
    packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
project.addCompileSourceRoot(rDir.path)
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', "$base/src/main/AndroidManifest.xml", '-S', "$base/src/main/res"]
resDirs.each { command += ['-S', it.path] }
command += ['-I', '/usr/share/android-framework-res/framework-res.apk',
            '--extra-packages', packages.unique().join(':'),
            '-J', rDir.path, '-F', "$target/resources.ap_"]
def aapt = command.execute()
aapt.waitForProcessOutput(System.out, System.err)
if (aapt.exitValue() != 0) {
    throw new IllegalStateException("aapt failed: ${command.join(' ')}")
}

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.miretra.uninstaller
"""

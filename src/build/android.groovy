// Runs in generate-resources (see pom.xml). Maven puts no AAR on a class path, and Robolectric
// needs the app's R and resources: this unpacks the classes of each resolved AAR into the build's
// output (test AARs into the test output), links the manifest with the resources of every AAR by
// Debian's aapt, adds the R that it makes and the stand-ins in stubs/ to the sources, and tells
// Robolectric where the manifest and the linked resources are.
import java.util.zip.ZipFile

def unzip(File zip, File into) {
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def f = new File(into, e.name)
            f.parentFile.mkdirs()
            f.withOutputStream { out -> out << z.getInputStream(e) }
        }
    }
}

def out = new File(project.build.directory)
def res = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(out, "aar/${a.groupId}.${a.artifactId}")
    unzip(a.file, dir)
    def classes = new File(a.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
    ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: [])).findAll { it.exists() }.each { unzip(it, classes) }
    if (new File(dir, 'res').exists()) res << new File(dir, 'res').path
}

def gen = new File(out, 'generated-sources/aapt')
gen.mkdirs()
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml').path
def apk = new File(out, 'resources.ap_').path
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
            '-S', new File(project.basedir, 'src/main/res').path] + res.collectMany { ['-S', it] } +
        ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen.path,
         '--extra-packages', 'androidx.mediarouter:androidx.appcompat:androidx.core:androidx.media:androidx.recyclerview',
         '-F', apk]
def proc = aapt.execute()
proc.waitForProcessOutput(System.out, System.err)
if (proc.exitValue() != 0) throw new IllegalStateException('aapt failed')
project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot(new File(project.basedir, 'stubs/java').path)
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs/test').path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest}\nandroid_resource_apk=${apk}\n" +
        "android_custom_package=com.belvavel.taxi_app_uk_driver\n"

// Android build steps that Maven has no plugin for, run by gmavenplus in the initialize phase:
// the AARs' classes on the class path, R and the resource apk from Debian's aapt, the native
// decoder stand-in from gcc, and Robolectric's test_config.properties.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def aarDir = new File(target, 'aar')
def resDirs = [new File(project.basedir, 'src/main/res')]

def run = { List cmd ->
    def process = cmd.collect { it.toString() }.execute()
    process.waitForProcessOutput(System.out, System.err)
    if (process.exitValue() != 0) throw new IllegalStateException("failed: ${cmd.join(' ')}")
}

// Each AAR becomes its classes.jar; the res of appcompat and core goes to aapt for the app's
// theme, without android:lStar (API 31), which aapt v1 does not know.
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(aarDir, artifact.artifactId)
    if (!dir.exists()) {
        new ZipFile(artifact.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory && (it.name == 'classes.jar' || it.name.startsWith('res/')) }.each { entry ->
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                if (entry.name.endsWith('.xml')) {
                    out.text = zip.getInputStream(entry).getText('UTF-8').replaceAll(/\s+android:lStar="[^"]*"|<attr name="android:lStar"\/>/, '')
                } else {
                    out.bytes = zip.getInputStream(entry).bytes
                }
            }
        }
    }
    artifact.file = new File(dir, 'classes.jar')
    artifact.artifactHandler = jarHandler
    if (artifact.artifactId in ['appcompat', 'core'] && new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
}

// R.java and the resource apk.
def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def aapt = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', new File(project.basedir, 'src/main/AndroidManifest.xml'),
            '-I', project.properties['framework.res'], '-J', rDir, '-F', new File(target, 'resources.apk')]
resDirs.each { aapt += ['-S', it] }
run(aapt)
project.addCompileSourceRoot(rDir.path)

// The native decoder stand-in, for the JVM that runs the tests.
def nativeDir = new File(target, 'native')
nativeDir.mkdirs()
def javaHome = System.getProperty('java.home')
run(['gcc', '-shared', '-fPIC', '-O2', "-I$javaHome/include", "-I$javaHome/include/linux",
     '-o', new File(nativeDir, 'libvlc_decoder.so'), new File(project.basedir, 'stubs/vlc_decoder.c')])

// Stand-ins and the start example are compiled with the tests.
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs/java').path)

// Robolectric reads the app's manifest and resources from here.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${new File(target, 'resources.apk')}
android_merged_manifest=${new File(project.basedir, 'src/main/AndroidManifest.xml')}
android_custom_package=io.dradavex.vlcapp
"""

// Maven puts no AAR on a class path: unpack each AAR's classes.jar into the output folders,
// give each library its R class (ids of its own, in package 0x7e) and link the app's manifest.
import java.util.zip.ZipFile
import javax.tools.ToolProvider

def target = new File(project.build.directory)
def rSrc = new File(target, 'generated-r')
def nextId = [:].withDefault { 0 }
def types = [:]
def rFiles = [:]
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def out = new File(target, a.scope == 'test' ? 'test-classes' : 'classes')
    out.mkdirs()
    def zip = new ZipFile(a.file)
    def jar = zip.getEntry('classes.jar')
    if (jar) {
        def tmp = File.createTempFile('aar', '.jar')
        tmp.bytes = zip.getInputStream(jar).bytes
        def inner = new ZipFile(tmp)
        inner.entries().findAll { !it.directory && it.name.endsWith('.class') }.each { e ->
            def f = new File(out, e.name)
            f.parentFile.mkdirs()
            f.bytes = inner.getInputStream(e).bytes
        }
        inner.close(); tmp.delete()
    }
    def rtxt = zip.getEntry('R.txt')
    def pkg = (zip.getInputStream(zip.getEntry('AndroidManifest.xml')).text =~ /package="([^"]+)"/)[0][1]
    if (rtxt) rFiles[pkg] = [zip.getInputStream(rtxt).readLines(), out]
    zip.close()
}
rFiles.each { pkg, v ->
    def (lines, out) = v
    def ids = [:]
    def idOf = { String type, String name ->
        ids["$type $name"] ?: (ids["$type $name"] = 0x7e000000 | (types.computeIfAbsent(type) { types.size() + 1 } << 16) | ++nextId[type])
    }
    def arrays = [:]
    def classes = [:].withDefault { new StringBuilder() }
    lines.each { l ->
        def m = l =~ /^int\[\] styleable (\w+) \{(.*)\}/
        if (m) { arrays[m[0][1]] = m[0][2].split(',')*.trim().findAll { it }.collect { Integer.decode(it) }; return }
        def p = l.split(' ')
        if (p.length == 4 && p[1] != 'styleable') classes[p[1]] << "public static int ${p[2]} = ${idOf(p[1], p[2])};\n"
    }
    arrays.each { name, vals ->
        def entries = lines.collect { it =~ /^int styleable ${name}_(\w+) (\d+)$/ }.findAll { it }.collect {
            def attr = it[0][1]; int i = it[0][2] as int
            [attr, vals[i] != 0 ? vals[i] : idOf('attr', attr)]
        }.sort { it[1] }
        classes['styleable'] << "public static int[] $name = { ${entries.collect { it[1] }.join(', ')} };\n"
        entries.eachWithIndex { e, i -> classes['styleable'] << "public static int ${name}_${e[0]} = $i;\n" }
    }
    def f = new File(rSrc, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = "package $pkg;\npublic final class R {\n" +
        classes.collect { t, body -> "public static final class $t {\n$body}\n" }.join('') + "}\n"
    def javac = ToolProvider.systemJavaCompiler
    if (javac.run(null, null, null, '-nowarn', '-d', out.path, f.path) != 0) throw new Exception("R of $pkg")
}
def proc = ['aapt', 'package', '-f', '-M', 'src/main/AndroidManifest.xml', '-I',
    '/usr/share/android-framework-res/framework-res.apk', '-F', 'target/app-res.apk'].execute(null, project.basedir)
proc.waitForProcessOutput(System.out, System.err)
if (proc.exitValue() != 0) throw new Exception('aapt failed')

/*
 * Reads two AAR path lists from the build directory, unpacks each listed AAR once, and copies its
 * jar classes into the main or test class output depending on whether the runtime list names it.
 * Only runtime AARs contribute resources: their res folder is rewritten into a sibling copy, and
 * their manifest package is added to the extra packages. Those folders and the app's own feed a
 * single aapt run, which must succeed before the properties file that points at its APK is
 * written. Marker files let unpacking and rewriting be skipped on later runs.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step: unpacks the AARs Maven resolved, puts their classes on the class paths, rewrites
 * their resources for Debian's aapt (1), runs aapt over the app's and their resources (R classes
 * and the compiled resources), and writes the test_config.properties Robolectric reads.
 * Usage: java AarTool.java BASEDIR BUILDDIR EXTRA_PACKAGES
 */
public class AarTool {

    /**
     * Passed to aapt with -I, so android: references in every -S folder resolve against it.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), build = Paths.get(args[1]);
        // The list is mutable because AAR packages are appended below; an empty argument still
        // yields one empty-string entry.
        List<String> extra = new ArrayList<>(Arrays.asList(args[2].split(":")));
        Set<String> runtime = readPaths(build.resolve("aars-runtime.txt"));
        Set<String> all = readPaths(build.resolve("aars-test.txt"));
        // An AAR that is in both lists counts as runtime, because later checks only test
        // membership in runtime.
        all.addAll(runtime);
        List<String> resDirs = new ArrayList<>();
        // TreeSet sorts the paths, so aapt gets the -S folders in the same order on every run.
        for (String aar : new TreeSet<>(all)) {
            // For example, /repo/foo-1.0.aar unpacks into BUILDDIR/aars/foo-1.0.
            String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = build.resolve("aars").resolve(name);
            unzip(Paths.get(aar), dir);
            Path classesOut = build.resolve(runtime.contains(aar) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { ds.forEach(jars::add); }
            for (Path jar : jars) unzipClasses(jar, classesOut);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && runtime.contains(aar)) {
                Path fixed = dir.resolve("res-aapt1");
                fixResources(res, fixed);
                resDirs.add(fixed.toString());
                String manifest = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8");
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                // The package is added only when the AAR ships R.txt and the package is not
                // already listed, so aapt never gets it twice.
                if (m.find() && Files.exists(dir.resolve("R.txt")) && !extra.contains(m.group(1))) extra.add(m.group(1));
            }
        }
        Path gen = build.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path apk = build.resolve("app-resources.apk");
        // -m with -J writes R sources under gen, --auto-add-overlay lets later -S folders add
        // resources the app lacks, and -F writes the compiled APK.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        cmd.add("--extra-packages"); cmd.add(String.join(":", extra));
        cmd.add("-J"); cmd.add(gen.toString());
        cmd.add("-F"); cmd.add(apk.toString());
        // inheritIO sends aapt's output to this console, and a nonzero exit stops the build before
        // the config is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path config = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The assets path is written even when no assets folder exists.
        Files.write(config, ("android_resource_apk=" + apk + "\nandroid_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_merged_assets=" + base.resolve("src/main/assets") + "\nandroid_custom_package=com.obnozo.wanasa\n").getBytes("UTF-8"));
    }

    /**
     * Splits the trimmed contents on the platform path separator and keeps the .aar entries in
     * file order; a missing file gives an empty set.
     */
    static Set<String> readPaths(Path file) throws IOException {
        Set<String> out = new LinkedHashSet<>();
        if (!Files.exists(file)) return out;
        for (String s : new String(Files.readAllBytes(file), "UTF-8").trim().split(File.pathSeparator))
            if (s.endsWith(".aar")) out.add(s);
        return out;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        // .done is created only after every entry has been copied, so an interrupted unpack is
        // redone on the next run.
        if (Files.exists(dir.resolve(".done"))) return;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.toFile()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves dir are skipped, and parent folders are
                // created from each file's path instead.
                if (!out.startsWith(dir) || e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Needed when the archive has no file entries, so that .done can still be created.
        Files.createDirectories(dir);
        Files.createFile(dir.resolve(".done"));
    }

    static void unzipClasses(Path jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(jar.toFile()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Only .class entries outside META-INF are kept; a later jar overwrites same-named
                // classes from an earlier one.
                if (e.isDirectory() || e.getName().startsWith("META-INF/") || !e.getName().endsWith(".class")) continue;
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Rewrites aapt2 syntax that aapt (1) refuses, and drops folders for APIs above the framework's 29. */
    static void fixResources(Path res, Path fixed) throws IOException {
        // The marker sits beside res-aapt1, in the AAR's unpacked directory.
        if (Files.exists(fixed.resolveSibling(".res-done"))) return;
        Pattern api = Pattern.compile("-v(\\d+)$");
        try (DirectoryStream<Path> folders = Files.newDirectoryStream(res)) {
            for (Path folder : folders) {
                String name = folder.getFileName().toString();
                Matcher m = api.matcher(name);
                // For example, values-v31 is skipped, while values-v21-land is kept because the
                // version qualifier must end the name.
                if (m.find() && Integer.parseInt(m.group(1)) > 29) continue;
                Files.createDirectories(fixed.resolve(name));
                try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
                    for (Path f : files) {
                        Path out = fixed.resolve(name).resolve(f.getFileName().toString());
                        // Non-XML files such as images are copied unchanged.
                        if (!f.toString().endsWith(".xml")) { Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING); continue; }
                        String xml = new String(Files.readAllBytes(f), "UTF-8");
                        if (name.startsWith("values")) {
                            // For example, <id name="x"/> becomes <item type="id" name="x"/>.
                            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                            xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                            // Together with the line above, this strips format from android: attr
                            // declarations in either attribute order.
                            xml = xml.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                            // For example, <dimen name="w">50%</dimen> becomes a fraction item
                            // holding 50%.
                            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item name=\"$1\" type=\"fraction\">$2</item>");
                        } else if (name.startsWith("layout")) {
                            // Each "@id/ reference becomes "@+id/, so the layout itself creates
                            // ids that are not declared elsewhere.
                            xml = xml.replace("\"@id/", "\"@+id/");
                        }
                        Files.write(out, xml.getBytes("UTF-8"));
                    }
                }
            }
        }
        Files.createFile(fixed.resolveSibling(".res-done"));
    }
}

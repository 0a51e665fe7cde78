// The resource step of the Maven build (run by exec-maven-plugin before compile):
// unpacks the AAR dependencies onto the class path, compiles their res/ and the app's
// with Debian's aapt into R classes, and writes Robolectric's test_config.properties.
// Usage: java AndroidResources.java <project dir> <build dir> <framework-res.apk>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class AndroidResources {
    // betterpickers is built on the old support library: its classes and layouts are moved to androidx.
    static final String JETIFY_AAR = "library-3.1.0.aar";
    /**
     * unjar takes the first prefix that matches, so the single classes must come before
     * android/support/v4/view/: ViewPager and its inner classes then go to
     * androidx/viewpager/widget/, not androidx/core/view/.
     */
    static final String[][] JETIFY = {
        {"android/support/v4/widget/ExploreByTouchHelper", "androidx/customview/widget/ExploreByTouchHelper"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"},
        {"android/support/v4/view/accessibility/", "androidx/core/view/accessibility/"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/app/", "androidx/fragment/app/"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/widget/", "androidx/core/widget/"},
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/v7/widget/", "androidx/appcompat/widget/"},
    };

    /**
     * Needs the three arguments of the usage line; outputs go under the build dir: AAR classes in
     * classes, test-only classes and the Robolectric config in test-classes, R sources in
     * generated-sources/r.
     */
    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), build = Paths.get(args[1]);
        String frameworkRes = args[2];
        Path classes = build.resolve("classes"), testClasses = build.resolve("test-classes");
        Path resRoot = build.resolve("aar-res"), assets = build.resolve("aar-assets");
        Path rDir = build.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        // Unpacked again whenever the set of AARs changes
        Path stamp = classes.resolve(".aar-unpacked");
        // The stamp is the two sorted path lists as List.toString prints them, so adding, removing
        // or renaming any AAR changes it and forces a fresh unpack.
        String aars = list(build.resolve("aar/main")) + " " + list(build.resolve("aar/test"));
        boolean unpack = !Files.exists(stamp) || !Files.readString(stamp).equals(aars);
        Set<String> mainAars = new HashSet<>();
        for (Path aar : list(build.resolve("aar/main"))) {
            mainAars.add(aar.getFileName().toString());
            boolean jetify = aar.getFileName().toString().equals(JETIFY_AAR);
            String name = aar.getFileName().toString().replace(".aar", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String pkg = null;
                boolean hasR = false;
                Path res = resRoot.resolve(name);
                if (unpack) deleteTree(res);
                // Manifest and R.txt are read on every run because resDirs and packages are
                // rebuilt each time for aapt; other entries are extracted only when unpack is
                // true.
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("AndroidManifest.xml")) {
                        // The first package attribute wins; without one the AAR gets no extra R
                        // package.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        // An AAR with no R.txt, or a blank one, gets no R class for its package.
                        hasR = read(zip, e).trim().length() > 0;
                    } else if (!unpack) {
                        continue;
                    } else if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes, jetify);
                    } else if (n.startsWith("res/")) {
                        Path out = res.resolve(n);
                        Files.createDirectories(out.getParent());
                        if (n.endsWith(".xml")) {
                            Files.writeString(out, fixXml(read(zip, e), jetify));
                        } else {
                            try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                        }
                    } else if (n.startsWith("assets/")) {
                        // substring(7) drops "assets/"; all AARs share one assets folder, so a
                        // later AAR's file replaces an earlier one at the same path.
                        Path out = assets.resolve(n.substring(7));
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
                if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res").toString());
                // androidx.cardview's R is in the app's sources (src/main/java/androidx/cardview/R.java)
                if (hasR && pkg != null && !pkg.equals("androidx.cardview")) packages.add(pkg);
            }
        }
        // Test-only AARs add just their classes.jar, to test-classes, and only when the AAR set
        // changed.
        if (unpack) {
            for (Path aar : list(build.resolve("aar/test"))) {
                if (mainAars.contains(aar.getFileName().toString())) continue;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        if (e.getName().equals("classes.jar")) unjar(zip.getInputStream(e), testClasses, false);
                    }
                }
            }
            // Written last, so a run that throws while unpacking leaves the stamp stale and the
            // next run unpacks again.
            Files.writeString(stamp, aars);
        }

        Path appAssets = project.resolve("src/main/assets");
        // App assets are copied after the AARs', so they win on the same path; the folder is
        // created anyway so -A names an existing directory.
        if (Files.isDirectory(appAssets)) copyTree(appAssets, assets);
        Files.createDirectories(assets);
        Files.createDirectories(rDir);
        Path apk = build.resolve("resources.ap_");
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        // The app's res is the first -S; aapt lets earlier -S folders take precedence, and
        // --auto-add-overlay lets later ones add names the app lacks. -m writes R.java into
        // package folders under -J.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", manifest.toString(), "-I", frameworkRes, "-S", project.resolve("src/main/res").toString()));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        // --extra-packages makes aapt also write an R class for each library package, with the
        // same ids.
        cmd.addAll(List.of("-A", assets.toString(), "-J", rDir.toString(), "-F", apk.toString(),
            "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric reads this file from the test class path; the absolute paths work from any
        // working directory, and the custom package names the app's R class.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
            + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
            + "android_custom_package=com.aa3.easybillsreminder\n");
    }

    static String fixXml(String xml, boolean jetify) {
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<attr format=\"[a-z|]+\" name=\"(android:[A-Za-z]+)\"\\s*/>", "<attr name=\"$1\"/>");
        xml = xml.replaceAll("<attr name=\"(android:[A-Za-z]+)\" format=\"[a-z|]+\"\\s*/>", "<attr name=\"$1\"/>");
        xml = xml.replaceAll("=\"@id/", "=\"@+id/");
        if (jetify) {
            for (String[] m : JETIFY) xml = xml.replace(m[0].replace('/', '.'), m[1].replace('/', '.'));
        }
        return xml;
    }

    /**
     * Extracts a jar stream into dir, skipping directories and META-INF and replacing existing
     * files; with jetify each .class goes through ASM's ClassRemapper, which renames every type
     * via map, e.g. android/support/v4/app/Fragment to androidx/fragment/app/Fragment.
     */
    static void unjar(InputStream in, Path dir, boolean jetify) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            byte[] data = jar.readAllBytes();
            Path out = dir.resolve(e.getName());
            if (jetify && e.getName().endsWith(".class")) {
                ClassReader reader = new ClassReader(data);
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassRemapper(writer, new Remapper() {
                    @Override public String map(String type) {
                        for (String[] m : JETIFY) if (type.startsWith(m[0])) return m[1] + type.substring(m[0].length());
                        return type;
                    }
                }), 0);
                data = writer.toByteArray();
            }
            Files.createDirectories(out.getParent());
            Files.write(out, data);
        }
    }

    /**
     * Only .aar files, sorted so the stamp and the overwrite order are stable; a missing folder
     * gives an empty list.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) { return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList(); }
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    /**
     * Files.walk yields a folder before its contents, so directories exist before files are copied
     * in.
     */
    static void copyTree(Path from, Path to) throws IOException {
        try (var s = Files.walk(from)) {
            for (Path f : s.toList()) {
                Path out = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(out);
                else Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Reverse order puts children before their parent, so each directory is empty when deleted; a
     * missing folder is skipped.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}

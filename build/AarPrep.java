/*
 * Prepares an Android library build with plain JDK code: main reads two classpath-style AAR lists,
 * unpacks each AAR under target/aar, copies its jar classes into the compile or test output, and,
 * for main AARs only, collects aapt resource and asset arguments, R package names and R.txt paths.
 * One aapt run then produces the generated R sources, a merged R.txt and the resource APK. After
 * that, main compares each library's symbols with the merged table and writes the test properties
 * file. writeIds must run after the AAR loop, because it reads the resource directories from the
 * "-S" pairs that the loop adds to resArgs.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build helper run by exec-maven-plugin (java AarPrep.java ...) in generate-sources.
 *  - unzips every AAR listed by dependency:build-classpath (includeTypes=aar)
 *  - copies classes of classes.jar + libs/*.jar into target/classes (compile/runtime AARs)
 *    or target/test-classes (test-only AARs), first one wins on duplicates
 *  - runs aapt (v1) over app res + all AAR res (--auto-add-overlay), R.java for the app
 *    package and every AAR package that has resources (--extra-packages), resource APK
 *  - writes com/android/tools/test_config.properties for Robolectric into target/test-classes
 * args: basedir mainAarListFile allAarListFile appPackage [extraAppPackage...]
 */
public class AarPrep {
  public static void main(String[] a) throws Exception {
    // Needs at least four arguments; with exactly four, subList(4, a.length) is empty and only
    // manifest packages of AARs become extra packages.
    Path base = Paths.get(a[0]).toAbsolutePath();
    Path target = base.resolve("target");
    List<Path> mainAars = readList(Paths.get(a[1]));
    List<Path> allAars = readList(Paths.get(a[2]));
    String appPackage = a[3];
    // The -Daapt and -Dframework system properties replace the aapt executable and the framework
    // APK passed to -I.
    String aapt = System.getProperty("aapt", "aapt");
    String framework = System.getProperty("framework", "/usr/share/android-framework-res/framework-res.apk");

    Path aarDir = target.resolve("aar");
    Path classes = target.resolve("classes");
    Path testClasses = target.resolve("test-classes");
    Files.createDirectories(classes);
    Files.createDirectories(testClasses);

    Set<Path> mainSet = new HashSet<>(mainAars);
    List<String> resArgs = new ArrayList<>();
    List<String> assetArgs = new ArrayList<>();
    // LinkedHashSet keeps the order and drops repeats, so a package given both here and by an AAR
    // manifest appears once in --extra-packages.
    LinkedHashSet<String> extraPackages = new LinkedHashSet<>(Arrays.asList(a).subList(4, a.length));
    // The seen sets are separate, so an entry already copied into classes is still copied into
    // test-classes from a test-only AAR.
    Set<String> seenMain = new HashSet<>(), seenTest = new HashSet<>();
    // Keyed by the AAR file name without ".aar"; insertion order fixes the order of the warnings
    // printed after aapt.
    Map<String, Path> rTxts = new LinkedHashMap<>();
    for (Path aar : allAars) {
      boolean isMain = mainSet.contains(aar);
      // Only a trailing ".aar" is stripped, e.g. "core-1.0.aar" unpacks to target/aar/core-1.0.
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path out = aarDir.resolve(name);
      unzip(aar, out);
      List<Path> jars = new ArrayList<>();
      if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
      Path libs = out.resolve("libs");
      if (Files.isDirectory(libs)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) { for (Path j : ds) jars.add(j); }
      // classes.jar is added to jars before the libs jars, so its entries win when names repeat.
      for (Path j : jars) extractClasses(j, isMain ? classes : testClasses, isMain ? seenMain : seenTest);
      // Test-only AARs add classes only; they give no resources, assets or R packages.
      if (!isMain) continue;
      Path res = out.resolve("res");
      // hasFiles looks for a regular file, so a res tree that holds only empty directories gets no
      // -S.
      boolean hasRes = Files.isDirectory(res) && hasFiles(res);
      String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
      // old support library (android.support.*) resources clash with the androidx ones (same names,
      // other attr formats): leave them out, their R classes are generated from the androidx resources
      boolean oldSupport = pkg != null && pkg.startsWith("android.support.");
      if (hasRes && !oldSupport) { resArgs.add("-S"); resArgs.add(res.toString()); }
      Path assets = out.resolve("assets");
      if (Files.isDirectory(assets) && hasFiles(assets)) { assetArgs.add("-A"); assetArgs.add(assets.toString()); }
      Path rtxt = out.resolve("R.txt");
      // A non-empty R.txt alone is enough to request an R class for the package, even when its own
      // res is absent or left out.
      boolean hasR = hasRes || (Files.exists(rtxt) && Files.size(rtxt) > 0);
      // The app package is skipped because aapt already writes R for the manifest passed with -M;
      // a null pkg means no package attribute was found.
      if (hasR && pkg != null && !pkg.equals(appPackage)) extraPackages.add(pkg);
      if (Files.exists(rtxt)) rTxts.put(name, rtxt);
    }

    // The R sources are rebuilt from an empty directory, so R classes of AARs that were dropped
    // from the classpath do not survive.
    Path gen = target.resolve("generated-sources/r");
    deleteTree(gen);
    Files.createDirectories(gen);
    Path apk = target.resolve("resources.ap_");
    List<String> cmd = new ArrayList<>(Arrays.asList(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
        "-I", framework, "-J", gen.toString(), "-F", apk.toString(),
        "--output-text-symbols", target.toString()));
    Path appRes = base.resolve("src/main/res");
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    cmd.addAll(resArgs);
    // aapt (v1) rejects a forward reference @id/x to an id that is created by a later @+id/x
    // (aapt2 accepts it; e.g. com.amplitude:android-sdk layouts): declare every @+id up front
    Path idsRes = target.resolve("generated-res/ids");
    // Runs after the loop has filled resArgs; the generated ids directory is always added, even
    // when it declares no ids.
    writeIds(idsRes, appRes, resArgs);
    cmd.add("-S"); cmd.add(idsRes.toString());
    Path appAssets = base.resolve("src/main/assets");
    if (Files.isDirectory(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
    cmd.addAll(assetArgs);
    // aapt takes the extra packages as one colon-separated list.
    if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
    // resArgs holds "-S" plus a path for each directory, so size/2 counts AAR res directories, not
    // the app or ids directories.
    System.out.println("[AarPrep] " + allAars.size() + " AARs, " + resArgs.size() / 2 + " res dirs, " + extraPackages.size() + " extra R packages");
    Files.writeString(target.resolve("aapt-command.txt"), String.join("\n", cmd));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) throw new RuntimeException("aapt failed with exit code " + rc + " (command in target/aapt-command.txt)");

    // every symbol a library was compiled against must exist in the merged table, else NoSuchFieldError at run time
    Set<String> merged = symbols(target.resolve("R.txt"));
    for (Map.Entry<String, Path> e : rTxts.entrySet()) {
      Set<String> missing = symbols(e.getValue());
      missing.removeAll(merged);
      // A missing symbol only prints a warning; the build goes on.
      if (!missing.isEmpty()) System.out.println("[AarPrep] WARNING " + e.getKey() + ": " + missing.size() + " R symbols missing from merged resources: " + missing);
    }

    Path props = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(props.getParent());
    Properties pr = new Properties();
    pr.setProperty("android_resource_apk", apk.toString());
    pr.setProperty("android_merged_manifest", base.resolve("src/main/AndroidManifest.xml").toString());
    pr.setProperty("android_custom_package", appPackage);
    // Only the app's assets are listed here; AAR assets reach the APK through the -A arguments.
    if (Files.isDirectory(appAssets)) pr.setProperty("android_merged_assets", appAssets.toString());
    try (Writer w = Files.newBufferedWriter(props)) { pr.store(w, "generated by build/AarPrep.java"); }
  }

  static void writeIds(Path idsRes, Path appRes, List<String> resArgs) throws IOException {
    List<Path> dirs = new ArrayList<>();
    if (Files.isDirectory(appRes)) dirs.add(appRes);
    // Starts at 1 and steps by 2 to take the path after each "-S".
    for (int i = 1; i < resArgs.size(); i += 2) dirs.add(Paths.get(resArgs.get(i)));
    // TreeSet sorts and removes repeats, so each id is declared once and the file comes out the
    // same on every run.
    Set<String> ids = new TreeSet<>();
    // The name class allows no quotes or angle brackets, so the names can go into the XML below
    // without escaping.
    Pattern p = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    // Every .xml file in each tree is scanned, values files included, not only layouts.
    for (Path d : dirs) try (var s = Files.walk(d)) {
      for (Path f : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".xml"))::iterator) {
        Matcher m = p.matcher(Files.readString(f, StandardCharsets.UTF_8));
        while (m.find()) ids.add(m.group(1));
      }
    }
    // Cleared first so the values directory holds only the file written here.
    deleteTree(idsRes);
    Files.createDirectories(idsRes.resolve("values"));
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    Files.writeString(idsRes.resolve("values/ids.xml"), sb.append("</resources>\n").toString());
  }

  static Set<String> symbols(Path rtxt) throws IOException {
    Set<String> s = new TreeSet<>();
    for (String line : Files.readAllLines(rtxt)) {
      // Blank lines give fewer than three fields and are skipped; a styleable array line "int[]
      // styleable Foo { ... }" yields "styleable/Foo".
      String[] f = line.trim().split("\\s+");
      if (f.length >= 3) s.add(f[1] + "/" + f[2]);
    }
    return s;
  }

  static List<Path> readList(Path f) throws IOException {
    List<Path> r = new ArrayList<>();
    // A missing list file yields an empty list instead of an error.
    if (!Files.exists(f)) return r;
    for (String s : Files.readString(f).trim().split(Pattern.quote(File.pathSeparator)))
      if (!s.isBlank()) r.add(Paths.get(s.trim()).toAbsolutePath());
    return r;
  }

  static boolean hasFiles(Path d) throws IOException {
    try (var s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
  }

  static String manifestPackage(Path m) throws IOException {
    if (!Files.exists(m)) return null;
    // Takes the first double-quoted package attribute of the manifest start tag; the \s stops a
    // match inside a longer name such as "xpackage".
    Matcher mt = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(Files.readString(m, StandardCharsets.UTF_8));
    return mt.find() ? mt.group(1) : null;
  }

  static void unzip(Path zip, Path out) throws IOException {
    // Deleting first keeps files from an earlier unpack of this AAR from staying.
    deleteTree(out);
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        Path f = out.resolve(e.getName()).normalize();
        // normalize plus startsWith drops entries whose ".." parts would land outside out.
        if (!f.startsWith(out)) continue;
        if (e.isDirectory()) { Files.createDirectories(f); continue; }
        Files.createDirectories(f.getParent());
        // Files.copy reads only the current entry from the ZipInputStream.
        Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void extractClasses(Path jar, Path dest, Set<String> seen) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String n = e.getName();
        // Every jar has its own MANIFEST.MF and may have signature files; these are not copied
        // into the shared output.
        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
        // An entry name counts as seen even if the containment check below then skips it.
        if (!seen.add(n)) continue; // first AAR in Maven order wins
        Path f = dest.resolve(n).normalize();
        if (!f.startsWith(dest)) continue;
        Files.createDirectories(f.getParent());
        Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    // Reverse order puts every child before its parent, so directories are empty by the time they
    // are deleted.
    try (var s = Files.walk(d)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
  }
}

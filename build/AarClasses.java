import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Maven can't put an .aar on a classpath: this copies the classes.jar contents of every .aar in
 * a folder into a classes folder. Arguments: pairs of (folder of .aar files, classes folder).
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        // Arguments are taken in pairs; a last argument without a partner is ignored, since i + 1
        // must still be an index.
        for (int i = 0; i + 1 < args.length; i += 2) {
            File[] aars = new File(args[i]).listFiles((dir, name) -> name.endsWith(".aar"));
            // listFiles gives null when the folder is missing or not a directory; that pair is
            // skipped.
            if (aars == null) continue;
            File out = new File(args[i + 1]);
            for (File aar : aars) {
                try (ZipFile zip = new ZipFile(aar)) {
                    ZipEntry classesJar = zip.getEntry("classes.jar");
                    // An .aar without classes.jar adds no classes.
                    if (classesJar == null) continue;
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classesJar))) {
                        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                            File target = new File(out, e.getName());
                            target.getParentFile().mkdirs();
                            // Copying stops at the end of the current jar entry, so the loop goes
                            // on with the next one. A class of the same name from a later .aar
                            // overwrites an earlier one.
                            Files.copy(jar, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}

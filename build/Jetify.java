// Build step run by the pom (after the AARs are copied to target/aar): rewrites every AAR whose classes
// still use the old support library (android.support.*, e.g. mosby 3.1.1) to androidx with Jetifier,
// in place, so that no com.android.support class is referenced. AARs without such references are left
// as they are. Usage: java -cp <jetifier-processor and its dependencies> build/Jetify.java <aar dir>
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Jetify {
    public static void main(String[] args) throws IOException {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) return;
        // Mosby's own BackstackAccessor lives in the support fragment package to reach its package-private
        // members: it moves with Fragment, to androidx.fragment.app.
        String fragment = "\"android/support/v4/app/Fragment\"\\s*:\\s*\"androidx/fragment/app/Fragment\"";
        String json = ConfigParser.INSTANCE.writeToString(ConfigParser.INSTANCE.loadDefaultConfig()).replaceFirst(fragment,
                "\"android/support/v4/app/BackstackAccessor\": \"androidx/fragment/app/BackstackAccessor\", $0");
        Config config = ConfigParser.INSTANCE.parseFromString(json);
        Processor processor = Processor.Companion.createProcessor3(config, false, false, true, false, true, null);
        for (File aar : aars) {
            if (!usesSupportLibrary(aar)) continue;
            File out = new File(aar.getParentFile(), aar.getName() + ".jetified");
            out.delete();
            processor.transform2(Collections.singleton(new FileMapping(aar, out)), true, false);
            Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("jetified " + aar.getName());
        }
    }

    private static boolean usesSupportLibrary(File aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            ZipEntry classes = zip.getEntry("classes.jar");
            if (classes == null) return false;
            try (ZipInputStream in = new ZipInputStream(zip.getInputStream(classes))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    if (e.getName().endsWith(".class") && contains(in, "android/support/")) return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(InputStream in, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).contains(text);
    }
}

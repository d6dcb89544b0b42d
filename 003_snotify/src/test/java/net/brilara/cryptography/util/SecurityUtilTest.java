/*
 * Checks that SecurityUtil.checkSelfIntegrity returns false in two cases. In the first, the class
 * runs from a plain class directory, as in the test run. In the second, it is copied into an
 * unsigned temporary jar and loaded from there by a loader that defines only that class itself.
 * The method is then called by reflection on the copy from the jar.
 */
package net.brilara.cryptography.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityUtilTest {

    @Test
    void selfIntegrityFailsForClassDirectory() {
        // In the test run SecurityUtil is loaded from a class directory rather than a jar, and the
        // check fails.
        assertFalse(SecurityUtil.checkSelfIntegrity());
    }

    @Test
    void selfIntegrityFailsForUnsignedJar(@TempDir final Path dir) throws Exception {
        final String entry = SecurityUtil.class.getName().replace('.', '/') + ".class";
        final Path jar = dir.resolve("unsigned.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entry));
            // The bytes come from the current class loader, so the jar holds only the compiled
            // class, with no manifest and no signature.
            try (var in = SecurityUtil.class.getClassLoader().getResourceAsStream(entry)) {
                in.transferTo(out);
            }
        }
        // SecurityUtil itself comes from the jar, everything else from the test class path.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
                if (!name.equals(SecurityUtil.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Taking the loading lock and checking findLoadedClass first stops the same name
                // from being defined twice by this loader, which would raise a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    final Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        }) {
            final Class<?> fromJar = loader.loadClass(SecurityUtil.class.getName());
            // The code-source check proves that the class came from the jar. Without it, a
            // parent-first load would pass while testing the directory copy.
            assertEquals(jar.toUri().toURL(), fromJar.getProtectionDomain().getCodeSource().getLocation());
            assertFalse((Boolean) fromJar.getMethod("checkSelfIntegrity").invoke(null));
        }
    }

}

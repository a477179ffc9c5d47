// Host stand-in: the packs of the game, read from the classpath (data/ or assets/ of every directory and jar on it).
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;
    private Set<String> index;

    /** {@code root} is "data" (server data) or "assets" (client resources). */
    public ClasspathResourceManager(String root) {
        this.root = root;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        this.loader = cl != null ? cl : ClasspathResourceManager.class.getClassLoader();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        // The lookup takes whichever classpath copy the class loader finds first. Minecraft's
        // resource manager instead takes the file from the highest-priority pack.
        URL url = loader.getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String dir, Predicate<ResourceLocation> filter) {
        Map<String, ResourceLocation> ids = new TreeMap<>();
        String prefix = root + "/";
        for (String entry : index()) {
            // entry: <root>/<namespace>/<dir>/<rest>
            String rest = entry.substring(prefix.length());
            int slash = rest.indexOf('/');
            if (slash <= 0) continue;
            String ns = rest.substring(0, slash), path = rest.substring(slash + 1);
            if (!path.startsWith(dir + "/") || path.endsWith("/")) continue;
            if (!ResourceLocation.validNamespace(ns) || !ResourceLocation.validPath(path)) continue;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns, path);
            if (filter.test(id)) ids.putIfAbsent(id.toString(), id);
        }
        Map<ResourceLocation, Resource> out = new LinkedHashMap<>();
        for (ResourceLocation id : ids.values()) getResource(id).ifPresent(r -> out.put(id, r));
        return out;
    }

    /** All file names under root/ on the classpath (scanned once). */
    private synchronized Set<String> index() {
        // The index is built on first use and kept for the life of this object, so files added to
        // the classpath later are never listed. Minecraft's resource managers rebuild their view
        // of the packs on each resource reload.
        if (index != null) return index;
        Set<String> names = new LinkedHashSet<>();
        for (String e : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!e.isEmpty()) scan(Paths.get(e), names);
        }
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                URL u = roots.nextElement();
                URLConnection c = u.openConnection();
                if (c instanceof JarURLConnection jc) {
                    scanJar(jc.getJarFile(), names);
                } else if ("file".equals(u.getProtocol())) {
                    Path dir = Paths.get(u.toURI());
                    scanDir(dir.getParent(), dir, names);
                }
            }
        } catch (IOException | URISyntaxException ex) {
            throw new IllegalStateException("cannot list " + root + "/ on the classpath", ex);
        }
        index = names;
        return names;
    }

    private void scan(Path entry, Set<String> names) {
        if (Files.isDirectory(entry)) scanDir(entry, entry.resolve(root), names);
        else if (Files.isRegularFile(entry) && entry.toString().endsWith(".jar")) {
            try (JarFile jar = new JarFile(entry.toFile())) {
                scanJar(jar, names);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    private void scanDir(Path base, Path dir, Set<String> names) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile)
                    .forEach(f -> names.add(base.relativize(f).toString().replace(File.separatorChar, '/')));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private void scanJar(JarFile jar, Set<String> names) {
        for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
            JarEntry je = en.nextElement();
            if (!je.isDirectory() && je.getName().startsWith(root + "/")) names.add(je.getName());
        }
    }
}

// Host stand-in's launcher: finds the @Mod and @EventBusSubscriber classes on the classpath and registers subscribers on their buses.
package net.neoforged.fml.loading;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;

final class ModDiscovery {
    private ModDiscovery() {}

    /** Packages of the stand-in itself (and so of no mod); their classes are never scanned. */
    private static final List<String> HOST_PACKAGES = List.of(
            "net/minecraft/", "net/neoforged/", "com/mojang/", "software/bernie/", "dev/kosmx/");
    /** The annotation descriptors as they appear in a class file's constant pool. */
    private static final byte[] MOD_DESC = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);

    /** The classes found: the @Mod classes and the @EventBusSubscriber classes (by name; loading them is up to the caller). */
    record Found(List<String> modClasses, List<String> subscriberClasses) {}

    /**
     * Scans every classpath entry (directories and jars) outside the stand-in's packages for class files whose
     * constant pool names one of the two annotations; only those are loaded later, so the rest of the mod stays
     * untouched until it is used.
     */
    static Found scan() {
        TreeSet<String> mods = new TreeSet<>(), subscribers = new TreeSet<>();
        for (Path p : classpath()) {
            try {
                if (Files.isDirectory(p)) scanDirectory(p, mods, subscribers);
                else if (p.toString().endsWith(".jar") && Files.isRegularFile(p)) scanJar(p, mods, subscribers);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot scan classpath entry " + p, e);
            }
        }
        return new Found(List.copyOf(mods), List.copyOf(subscribers));
    }

    /**
     * The classpath entries: java.class.path, plus the URLs of the class loaders that loaded the launcher (a tool
     * such as Maven's exec:java runs it in a class loader of its own, with another java.class.path).
     */
    private static Set<Path> classpath() {
        Set<Path> out = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            if (!entry.isEmpty()) out.add(Path.of(entry).toAbsolutePath().normalize());
        for (ClassLoader l = ModDiscovery.class.getClassLoader(); l != null; l = l.getParent()) {
            if (!(l instanceof URLClassLoader u)) continue;
            for (URL url : u.getURLs()) {
                try {
                    if (url.getProtocol().equals("file")) out.add(Path.of(url.toURI()).toAbsolutePath().normalize());
                } catch (URISyntaxException | IllegalArgumentException ignored) { }
            }
        }
        return out;
    }

    private static void scanDirectory(Path root, TreeSet<String> mods, TreeSet<String> subscribers) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".class"))::iterator) {
                String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
                if (isHostClass(rel)) continue;
                classify(rel, Files.readAllBytes(f), mods, subscribers);
            }
        }
    }

    private static void scanJar(Path jar, TreeSet<String> mods, TreeSet<String> subscribers) throws IOException {
        try (JarFile jf = new JarFile(jar.toFile())) {
            // A library jar (one without a mod's metadata) holds no mod.
            if (jf.getEntry("META-INF/neoforge.mods.toml") == null) return;
            for (Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements(); ) {
                JarEntry e = en.nextElement();
                if (!e.getName().endsWith(".class") || isHostClass(e.getName())) continue;
                try (InputStream in = jf.getInputStream(e)) { classify(e.getName(), in.readAllBytes(), mods, subscribers); }
            }
        }
    }

    private static boolean isHostClass(String path) {
        if (path.startsWith("META-INF/") || path.endsWith("module-info.class") || path.endsWith("package-info.class")) return true;
        for (String p : HOST_PACKAGES) if (path.startsWith(p)) return true;
        return false;
    }

    private static void classify(String path, byte[] bytes, TreeSet<String> mods, TreeSet<String> subscribers) {
        String name = path.substring(0, path.length() - ".class".length()).replace('/', '.');
        if (contains(bytes, MOD_DESC)) mods.add(name);
        if (contains(bytes, SUBSCRIBER_DESC)) subscribers.add(name);
    }

    private static boolean contains(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Loads a found class without initialising it; null (reported on stderr) when it cannot be linked. */
    static Class<?> load(String name) {
        try {
            return Class.forName(name, false, ModDiscovery.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            System.err.println("[loader] cannot load " + name + ": " + e);
            return null;
        }
    }

    /** The mod id of a class annotated @Mod, or null. */
    static String modId(Class<?> c) {
        Mod m = c.getAnnotation(Mod.class);
        return m == null ? null : m.value();
    }

    /**
     * Registers every static @SubscribeEvent method of an @EventBusSubscriber class: events implementing
     * IModBusEvent on the mod bus, all others on the game bus. This process is the physical client (client and
     * integrated server), so only subscribers for Dist.CLIENT count. Returns the number of listeners added, or -1
     * when the class does not apply or cannot be linked (reported on stderr).
     */
    static int registerSubscriber(Class<?> c, IEventBus modBus, IEventBus gameBus) {
        EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
        if (s == null || !Arrays.asList(s.value()).contains(Dist.CLIENT)) return -1;
        Method[] methods;
        try {
            methods = c.getDeclaredMethods();
        } catch (LinkageError e) {
            System.err.println("[loader] skipping subscriber " + c.getName() + ": " + e);
            return -1;
        }
        // Check every method first, so that a class is registered whole or not at all.
        List<Method> listeners = new ArrayList<>();
        for (Method m : methods) {
            if (!m.isAnnotationPresent(SubscribeEvent.class)) continue;
            if (!Modifier.isStatic(m.getModifiers()))
                throw new IllegalStateException(c.getName() + "." + m.getName() + " is a @SubscribeEvent method but not static");
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalStateException(c.getName() + "." + m.getName() + " must take exactly one Event");
            listeners.add(m);
        }
        for (Method m : listeners) {
            SubscribeEvent a = m.getAnnotation(SubscribeEvent.class);
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : gameBus;
            m.setAccessible(true);
            addListener(bus, a, type, m);
        }
        return listeners.size();
    }

    private static <T extends Event> void addListener(IEventBus bus, SubscribeEvent a, Class<T> type, Method m) {
        Consumer<T> call = event -> {
            try {
                m.invoke(null, event);
            } catch (InvocationTargetException e) {
                throw ModDiscovery.<RuntimeException>sneaky(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        bus.addListener(a.priority(), a.receiveCanceled(), type, call);
    }

    /** Rethrows a listener's own exception unchanged (checked ones included). */
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> X sneaky(Throwable t) throws X { throw (X) t; }
}

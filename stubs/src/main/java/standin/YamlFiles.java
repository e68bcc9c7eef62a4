/*
 * Stand-in server part: reads and writes the server's own small YAML files (player data, user
 * cache, economy balances) as plain maps with snakeyaml. Writes go to a temporary file that then
 * replaces the old one, so a crash never leaves half a file. parse and dump are the one YAML text
 * form that YamlConfiguration and the plug-in loader use too.
 */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** Plain-map YAML files of the server, and the YAML text form shared with YamlConfiguration. */
public final class YamlFiles {

    private YamlFiles() {
    }

    /** The file's top-level map; empty when the file is missing or empty. */
    static Map<Object, Object> read(Path file) {
        if (!Files.exists(file)) {
            return new LinkedHashMap<>();
        }
        try {
            Object root = parse(Files.readString(file, StandardCharsets.UTF_8));
            @SuppressWarnings("unchecked")
            Map<Object, Object> map = root instanceof Map ? (Map<Object, Object>) root
                    : new LinkedHashMap<>();
            return map;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Replaces the file by the map in block-style YAML. */
    static void write(Path file, Map<Object, Object> map) {
        String text = dump(map);
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Parses YAML text with plain types only; throws snakeyaml's YAMLException when it is bad. */
    public static Object parse(String text) {
        return new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
    }

    /** The map as block-style YAML, unicode kept. */
    public static String dump(Map<?, ?> map) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        options.setWidth(4096);
        return new Yaml(new Representer(options), options).dump(map);
    }
}

// Stand-in for FML's ModConfig (host: the mod loader): one registered config and its TOML file. Loading
// reads the file through night-config, puts the default where a value is missing or out of range,
// writes it back with its comments and hands it to the spec; reload does the same and then posts
// ModConfigEvent.Reloading on the mod's bus.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private CommentedFileConfig file;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public Type getType() {
        return this.type;
    }

    public String getModId() {
        return this.container.getModId();
    }

    public String getFileName() {
        return getModId() + "-" + this.type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public void load(Path directory) {
        try {
            Files.createDirectories(directory);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        this.file = CommentedFileConfig.builder(directory.resolve(getFileName()))
                .onFileNotFound(FileNotFoundAction.CREATE_EMPTY)
                .preserveInsertionOrder()
                .sync()
                .build();
        read();
    }

    public void reload() {
        read();
        this.container.getEventBus().post(new ModConfigEvent.Reloading(this));
    }

    private void read() {
        this.file.load();
        this.spec.acceptConfig(this.file);
        this.file.save();
    }

    public enum Type {
        CLIENT
    }
}

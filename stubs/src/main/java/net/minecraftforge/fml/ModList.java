// Stand-in for Forge's ModList: the loaded mods and their versions, as the loader registers them.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, Container> mods = new ConcurrentHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public void register(String modId, String version) {
        mods.put(modId, new Container(new Info(modId, version)));
    }

    public Optional<Container> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public record Container(Info getModInfo) {
    }

    /**
     * getVersion gives a plain String here, whereas Forge's mod info gives an ArtifactVersion.
     */
    public record Info(String getModId, String getVersion) {
    }
}

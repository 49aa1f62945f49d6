// Stand-in for Minecraft's SharedConstants: only the game version the mod reports.
package net.minecraft;

public final class SharedConstants {
    public interface Version {
        String m_132493_();
    }

    private SharedConstants() {
    }

    public static Version m_183709_() {
        return () -> "1.20.1";
    }
}

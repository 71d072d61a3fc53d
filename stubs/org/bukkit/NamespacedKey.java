package org.bukkit;

/** Stand-in for Bukkit's NamespacedKey: a namespace and a key, such as minecraft:story/mine_stone. */
public final class NamespacedKey {

    private final String namespace;
    private final String key;

    /**
     * Unlike Bukkit, neither part is checked against the allowed characters.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}

package org.bukkit.event.player;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;

/** Stand-in for Bukkit's PlayerAdvancementDoneEvent. */
public class PlayerAdvancementDoneEvent extends PlayerEvent {

    /**
     * Lacks the HandlerList that Bukkit's class declares.
     */
    private final Advancement advancement;

    public PlayerAdvancementDoneEvent(Player who, Advancement advancement) {
        super(who);
        this.advancement = advancement;
    }

    public Advancement getAdvancement() {
        return advancement;
    }
}

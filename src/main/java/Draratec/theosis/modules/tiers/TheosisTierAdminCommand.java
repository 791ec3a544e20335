/*
 * Handles the tier admin command and its tab completion. onCommand checks permission, dispatches
 * on the lowercased first argument, and resolves the target by exact online name and parses
 * numbers on the calling thread. It then hands the tier read or change to runFor, which runs it on
 * the target's entity scheduler. Results return through reply, which uses the sender's own entity
 * scheduler for players and the global scheduler otherwise. Missing arguments and unknown
 * subcommands show help, and every path returns true, so Bukkit never prints the command's usage
 * text.
 */
package draratec.theosis.modules.tiers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import draratec.theosis.util.TheosisScheduler;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class TheosisTierAdminCommand implements CommandExecutor, TabCompleter {

    private final TierService tiers;
    private final TierLang lang;

    public TheosisTierAdminCommand(TierService tiers, TierLang lang) {
        this.tiers = tiers;
        this.lang = lang;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!hasPerm(sender)) {
            sender.sendMessage(color("&cNo permission."));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT keeps subcommand matching the same under any server default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "help" -> {
                sendHelp(sender);
                return true;
            }

            case "get" -> {
                if (args.length < 2) {
                    sendHelp(sender);
                    return true;
                }
                // getPlayerExact matches only the full name of an online player; offline players
                // cannot be targeted.
                Player t = Bukkit.getPlayerExact(args[1]);
                if (t == null) {
                    sender.sendMessage(color("&cPlayer not online: &f" + args[1]));
                    return true;
                }

                // The tier is read on the target's scheduler; the reply is sent back from there
                // through reply.
                runFor(sender, t, () -> {
                    int tier = tiers.getTier(t);
                    boolean locked = tiers.isTierLocked(t);
                    Integer ov = tiers.getTierOverride(t);
                    // A null override prints as "none".
                    String msg = "&6Tier of &e" + t.getName() + "&6: &f" + tier + "&7 (locked=" + locked + ", override=" + (ov == null ? "none" : ov) + ")";
                    reply(sender, color(msg));
                });
                return true;
            }

            case "set" -> {
                // set <player> <tier>: admin override with lock
                if (args.length < 3) {
                    sendHelp(sender);
                    return true;
                }
                Player t = Bukkit.getPlayerExact(args[1]);
                if (t == null) {
                    sender.sendMessage(color("&cPlayer not online: &f" + args[1]));
                    return true;
                }
                // Only the number format is checked here; any integer, even outside 1-5, goes to
                // adminSetTier, and the message shows the tier read back afterwards rather than
                // the requested value.
                Integer tier = parseInt(args[2]);
                if (tier == null) {
                    sender.sendMessage(color("&cInvalid tier: &f" + args[2]));
                    return true;
                }

                runFor(sender, t, () -> {
                    tiers.adminSetTier(t, tier, true);
                    int current = tiers.getTier(t);
                    reply(sender, color("&aSet tier of &e" + t.getName() + "&a to &f" + current + "&a (locked)."));
                    // Reference comparison: an admin setting their own tier gets only the reply,
                    // not a second notice.
                    if (sender != t) {
                        t.sendMessage(color("&6[Theosis] &eYour tier was set to &f" + lang.tierName(t, current) + "&e by an admin."));
                    }
                });
                return true;
            }

            case "add" -> {
                // add <player> <delta>: applies delta to the current tier (clamped to 1-5), then sets override and lock
                if (args.length < 3) {
                    sendHelp(sender);
                    return true;
                }
                Player t = Bukkit.getPlayerExact(args[1]);
                if (t == null) {
                    sender.sendMessage(color("&cPlayer not online: &f" + args[1]));
                    return true;
                }
                Integer delta = parseInt(args[2]);
                if (delta == null) {
                    sender.sendMessage(color("&cInvalid delta: &f" + args[2]));
                    return true;
                }

                runFor(sender, t, () -> {
                    // E.g. now 4 with delta +3 gives 7, stored as 5; now 2 with delta -5 gives 1.
                    int now = tiers.getTier(t);
                    int next = Math.max(1, Math.min(5, now + delta));
                    tiers.adminSetTier(t, next, true);
                    int current = tiers.getTier(t);
                    reply(sender, color("&aTier of &e" + t.getName() + "&a is now &f" + current + "&a (locked)."));
                    if (sender != t) {
                        t.sendMessage(color("&6[Theosis] &eYour tier is now &f" + lang.tierName(t, current) + "&e (admin)."));
                    }
                });
                return true;
            }

            case "lock" -> {
                // lock <player>: locks the current tier
                if (args.length < 2) {
                    sendHelp(sender);
                    return true;
                }
                Player t = Bukkit.getPlayerExact(args[1]);
                if (t == null) {
                    sender.sendMessage(color("&cPlayer not online: &f" + args[1]));
                    return true;
                }

                runFor(sender, t, () -> {
                    // Only sets the lock flag; the tier value itself is left as it is.
                    tiers.setTierLocked(t, true);
                    reply(sender, color("&aLocked tier for &e" + t.getName() + "&a (tier=" + tiers.getTier(t) + ")."));
                });
                return true;
            }

            // "clear" is an alias and runs the same branch.
            case "unlock", "clear" -> {
                // unlock <player>: clears the admin override
                if (args.length < 2) {
                    sendHelp(sender);
                    return true;
                }
                Player t = Bukkit.getPlayerExact(args[1]);
                if (t == null) {
                    sender.sendMessage(color("&cPlayer not online: &f" + args[1]));
                    return true;
                }

                runFor(sender, t, () -> {
                    tiers.adminClearTierOverride(t);
                    reply(sender, color("&aUnlocked tier for &e" + t.getName() + "&a. Now tier=" + tiers.getTier(t) + "."));
                });
                return true;
            }

            default -> {
                sendHelp(sender);
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without permission get no completions, so subcommands stay hidden from them.
        if (!hasPerm(sender)) return List.of();

        if (args.length == 1) {
            return prefix(args[0], List.of("get", "set", "add", "lock", "unlock", "clear", "help"));
        }

        // The second argument completes online player names by case-insensitive prefix, whatever
        // the subcommand.
        if (args.length == 2) {
            List<String> out = new ArrayList<>();
            String pref = args[1].toLowerCase(Locale.ROOT);
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(pref)) out.add(p.getName());
            }
            return out;
        }

        // Suggestions are hints only; set and add accept any integer.
        if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
            return prefix(args[2], List.of("1", "2", "3", "4", "5"));
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("add")) {
            return prefix(args[2], List.of("-2", "-1", "1", "2"));
        }

        return List.of();
    }

    /**
     * Help lists neither the "clear" alias nor "help" itself.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(color("&dTheosis &7Tier Admin:"));
        sender.sendMessage(color("&7/theosistier get <player>"));
        sender.sendMessage(color("&7/theosistier set <player> <1-5> &8(set + override + lock)"));
        sender.sendMessage(color("&7/theosistier add <player> <delta> &8(set + override + lock)"));
        sender.sendMessage(color("&7/theosistier lock <player>"));
        sender.sendMessage(color("&7/theosistier unlock <player>"));
    }

    /**
     * Runs the task on the target's entity scheduler and passes a fallback that tells the sender
     * the target is no longer online.
     */
    private void runFor(CommandSender sender, Player target, Runnable runnable) {
        TheosisScheduler.entity(tiers.plugin(), target, runnable, () -> {
            reply(sender, color("&cPlayer is no longer online: &f" + target.getName()));
        });
    }

    /**
     * Sends each message on the scheduler that matches the recipient: a player's own entity
     * scheduler, or the global scheduler for console and other senders.
     */
    private void reply(CommandSender sender, String msg) {
        if (sender instanceof Player p) {
            TheosisScheduler.entity(tiers.plugin(), p, () -> p.sendMessage(msg));
        } else {
            TheosisScheduler.global(tiers.plugin(), () -> sender.sendMessage(msg));
        }
    }

    private boolean hasPerm(CommandSender sender) {
        // Operators pass without needing the permission node.
        return sender.isOp() || sender.hasPermission("theosis.admin.tier");
    }

    /**
     * Any parse failure becomes null: "3" gives 3, while "abc", "" or a value beyond int range
     * give null.
     */
    private Integer parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Case-insensitive prefix filter; a null input counts as empty and returns every option, and
     * "u" returns only "unlock".
     */
    private List<String> prefix(String user, List<String> options) {
        String p = user == null ? "" : user.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        }
        return out;
    }

    /**
     * Converts & colour codes to section-sign codes; null becomes an empty string.
     */
    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s);
    }
}

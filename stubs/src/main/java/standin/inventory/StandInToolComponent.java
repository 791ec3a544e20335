// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.components.ToolComponent;

/** The tool component an item meta carries: default mining speed, damage per block and block rules. */
public final class StandInToolComponent implements ToolComponent {
    private float defaultMiningSpeed = 1.0F;
    private int damagePerBlock = 1;
    private final List<Rule> rules = new ArrayList<>();

    public StandInToolComponent() {
    }

    /** A copy of another component. */
    public StandInToolComponent(StandInToolComponent other) {
        this.defaultMiningSpeed = other.defaultMiningSpeed;
        this.damagePerBlock = other.damagePerBlock;
        this.rules.addAll(other.rules);
    }

    @Override
    public void setDefaultMiningSpeed(float speed) {
        this.defaultMiningSpeed = speed;
    }

    @Override
    public void setDamagePerBlock(int damage) {
        if (damage < 0) {
            throw new IllegalArgumentException("damage must be >= 0, was " + damage);
        }
        this.damagePerBlock = damage;
    }

    @Override
    public void setRules(List<ToolRule> rules) {
        Objects.requireNonNull(rules, "rules must not be null");
        List<Rule> copy = new ArrayList<>(rules.size());
        for (ToolRule rule : rules) {
            if (!(rule instanceof Rule own)) {
                throw new IllegalArgumentException("Not a rule of this component: " + rule);
            }
            copy.add(own);
        }
        this.rules.clear();
        this.rules.addAll(copy);
    }

    @Override
    public ToolRule addRule(Material block, Float speed, Boolean correctForDrops) {
        Objects.requireNonNull(block, "block must not be null");
        return addRule(List.of(block), speed, correctForDrops);
    }

    public ToolRule addRule(Collection<Material> blocks, Float speed, Boolean correctForDrops) {
        Objects.requireNonNull(blocks, "blocks must not be null");
        for (Material block : blocks) {
            if (block == null || !block.isBlock()) {
                throw new IllegalArgumentException("Not a block type: " + block);
            }
        }
        Rule rule = new Rule(List.copyOf(blocks), speed, correctForDrops);
        rules.add(rule);
        return rule;
    }

    Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("default-mining-speed", (double) defaultMiningSpeed);
        out.put("damage-per-block", damagePerBlock);
        List<Object> list = new ArrayList<>();
        for (Rule rule : rules) {
            Map<String, Object> map = new LinkedHashMap<>();
            List<String> blocks = new ArrayList<>();
            rule.blocks().forEach(block -> blocks.add(block.name()));
            map.put("blocks", blocks);
            if (rule.speed() != null) {
                map.put("speed", rule.speed().doubleValue());
            }
            if (rule.correctForDrops() != null) {
                map.put("correct-for-drops", rule.correctForDrops());
            }
            list.add(map);
        }
        out.put("rules", list);
        return out;
    }

    static StandInToolComponent deserialize(Map<?, ?> map) {
        StandInToolComponent tool = new StandInToolComponent();
        if (map.get("default-mining-speed") instanceof Number speed) {
            tool.defaultMiningSpeed = speed.floatValue();
        }
        if (map.get("damage-per-block") instanceof Number damage) {
            tool.damagePerBlock = damage.intValue();
        }
        if (map.get("rules") instanceof List<?> list) {
            for (Object element : list) {
                Map<?, ?> rule = (Map<?, ?>) element;
                List<Material> blocks = new ArrayList<>();
                for (Object name : (List<?>) rule.get("blocks")) {
                    blocks.add(Material.valueOf(String.valueOf(name)));
                }
                Float speed = rule.get("speed") instanceof Number n ? n.floatValue() : null;
                Boolean correct = rule.get("correct-for-drops") instanceof Boolean b ? b : null;
                tool.rules.add(new Rule(List.copyOf(blocks), speed, correct));
            }
        }
        return tool;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInToolComponent other && Float.compare(defaultMiningSpeed, other.defaultMiningSpeed) == 0
                && damagePerBlock == other.damagePerBlock && rules.equals(other.rules);
    }

    @Override
    public int hashCode() {
        return Objects.hash(defaultMiningSpeed, damagePerBlock, rules);
    }

    @Override
    public String toString() {
        return "ToolComponent{speed=" + defaultMiningSpeed + ", damagePerBlock=" + damagePerBlock + ", rules=" + rules
                + "}";
    }

    /** One rule: the blocks it covers, the mining speed (null: unchanged) and whether drops are correct (null: unchanged). */
    public record Rule(List<Material> blocks, Float speed, Boolean correctForDrops) implements ToolRule {
        public Collection<Material> getBlocks() {
            return blocks;
        }

    }
}

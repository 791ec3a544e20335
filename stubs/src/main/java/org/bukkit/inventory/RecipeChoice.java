// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack>, Cloneable {
    /** A representative stack of this choice. */
    @Deprecated
    ItemStack getItemStack();

    RecipeChoice clone();

    @Override
    boolean test(ItemStack itemStack);

    /** Matches any stack whose type is one of the listed materials. */
    class MaterialChoice implements RecipeChoice {
        private List<Material> choices;

        public MaterialChoice(Material... choices) {
            this(Arrays.asList(Objects.requireNonNull(choices, "choices")));
        }

        public MaterialChoice(List<Material> choices) {
            if (choices == null || choices.isEmpty()) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            for (Material choice : choices) {
                if (choice == null || choice.isAir()) {
                    throw new IllegalArgumentException("Cannot have empty/air choice");
                }
            }
            this.choices = List.copyOf(choices);
        }

        @Override
        public boolean test(ItemStack itemStack) {
            return itemStack != null && choices.contains(itemStack.getType());
        }

        @Override
        public ItemStack getItemStack() {
            // Always a plain one-item stack of the first material, whereas Bukkit sets the
            // durability to Short.MAX_VALUE as a wildcard when more than one material is listed.
            return new ItemStack(choices.get(0), 1);
        }

        @Override
        public MaterialChoice clone() {
            try {
                return (MaterialChoice) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof MaterialChoice other && choices.equals(other.choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }

        @Override
        public String toString() {
            return "MaterialChoice{choices=" + choices + "}";
        }
    }

    /** Matches any stack similar (type and meta, any amount) to one of the listed stacks. */
    class ExactChoice implements RecipeChoice {
        private List<ItemStack> choices;

        public ExactChoice(ItemStack... stacks) {
            this(Arrays.asList(Objects.requireNonNull(stacks, "stacks")));
        }

        public ExactChoice(List<ItemStack> stacks) {
            if (stacks == null || stacks.isEmpty()) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            List<ItemStack> copies = new ArrayList<>(stacks.size());
            for (ItemStack stack : stacks) {
                if (stack == null || stack.getType().isAir()) {
                    throw new IllegalArgumentException("Cannot have empty/air choice");
                }
                copies.add(stack.clone());
            }
            this.choices = Collections.unmodifiableList(copies);
        }

        @Override
        public boolean test(ItemStack itemStack) {
            if (itemStack == null) {
                return false;
            }
            for (ItemStack choice : choices) {
                if (choice.isSimilar(itemStack)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public ItemStack getItemStack() {
            return choices.get(0).clone();
        }

        /**
         * Returns a modifiable list of fresh clones, unlike Bukkit, which returns an unmodifiable
         * view of the stored stacks.
         */
        public List<ItemStack> getChoices() {
            List<ItemStack> copies = new ArrayList<>(choices.size());
            choices.forEach(choice -> copies.add(choice.clone()));
            return copies;
        }

        @Override
        public ExactChoice clone() {
            try {
                ExactChoice copy = (ExactChoice) super.clone();
                copy.choices = Collections.unmodifiableList(getChoices());
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ExactChoice other && choices.equals(other.choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }

        @Override
        public String toString() {
            return "ExactChoice{choices=" + choices + "}";
        }
    }
}

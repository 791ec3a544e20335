// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package org.bukkit.attribute;

import java.util.Collection;
import java.util.UUID;

public interface AttributeInstance {
    double getBaseValue();

    void setBaseValue(double value);

    Collection<AttributeModifier> getModifiers();

    void addModifier(AttributeModifier modifier);

    void addTransientModifier(AttributeModifier modifier);

    void removeModifier(AttributeModifier modifier);

    @Deprecated
    void removeModifier(UUID uuid);

    double getValue();
}
